/*
 * Exposes contact reading, creation, update, deletion and photo lookup to a Capacitor app, each as
 * a plugin method guarded by the one "contacts" permission alias. Every public method first calls
 * prepare. It then runs its matching worker at once if the alias is granted; otherwise it requests
 * the alias, and the named callback runs the worker or rejects. Each worker reads its argument
 * from the call, passes it to ContactHelper and resolves with the JSON it returns, turning any
 * exception into a rejection. The Logger and ContactHelper are created once and shared by all
 * later calls.
 */
package com.cynelin.capacitor.contacts;

import android.Manifest;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "NativeContacts",
    permissions = {
        @Permission(
            alias = "contacts",
            strings = {
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS
            }
        ),
    }
)
public class NativeContacts extends Plugin {

    private static final String LOG_TAG = "Contact Query";
    // Permission strings requested under the "contacts" alias
    private static final String ACCOUNTS = Manifest.permission.GET_ACCOUNTS;
    private static final String READ = Manifest.permission.READ_CONTACTS;
    private static final String WRITE = Manifest.permission.WRITE_CONTACTS;

    // Null until the first plugin method runs prepare, so the workers below rely on prepare having
    // been called first.
    private ContactHelper contactHelper;
    // Shared with contactHelper, and cleared at the start of every public plugin method.
    private Logger logger;

    @PluginMethod
    public void getContacts(PluginCall call) {
        prepare();

        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            // The callback is named by string, so renaming getContactsPermsCallback without
            // changing this argument breaks the path back after the prompt.
            requestPermissionForAlias("contacts", call, "getContactsPermsCallback");
        } else {
            getContactsCall(call);
        }
    }

    @PermissionCallback
    private void getContactsPermsCallback(PluginCall call) {
        // Runs after the user answers the prompt; only a granted alias reaches the worker, and any
        // other state rejects the call.
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            getContactsCall(call);
        } else {
            call.reject("Permission is required to get contacts");
        }
    }

    @PluginMethod
    public void createContacts(PluginCall call) {
        prepare();

        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            requestPermissionForAlias("contacts", call, "createContactsPermsCallback");
        } else {
            createContactsCall(call);
        }
    }

    @PermissionCallback
    private void createContactsPermsCallback(PluginCall call) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            createContactsCall(call);
        } else {
            call.reject("Permission is required create a contact");
        }
    }

    @PluginMethod
    public void updateContacts(PluginCall call) {
        prepare();

        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            requestPermissionForAlias("contacts", call, "updateContactsPermsCallback");
        } else {
            updateContactsCall(call);
        }
    }

    @PermissionCallback
    private void updateContactsPermsCallback(PluginCall call) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            updateContactsCall(call);
        } else {
            call.reject("Permission is required to update a contact");
        }
    }

    @PluginMethod
    public void deleteContacts(PluginCall call) {
        prepare();

        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            requestPermissionForAlias("contacts", call, "deleteContactsPermsCallback");
        } else {
            deleteContactsCall(call);
        }
    }

    @PermissionCallback
    private void deleteContactsPermsCallback(PluginCall call) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            deleteContactsCall(call);
        } else {
            call.reject("Permission is required to delete a contact");
        }
    }

    @PluginMethod
    public void getPhotos(PluginCall call) {
        prepare();

        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            requestPermissionForAlias("contacts", call, "getPhotosPermsCallback");
        } else {
            getPhotosCall(call);
        }
    }

    @PermissionCallback
    private void getPhotosPermsCallback(PluginCall call) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            getPhotosCall(call);
        } else {
            call.reject("Permission is required to get an avatar");
        }
    }

    private void getContactsCall(PluginCall call) {
        // Defaults to false when the JavaScript side omits logAccountStats.
        boolean logAccountStats = call.getBoolean("logAccountStats", false);
        try {
            // Any exception from the helper or from the JSON conversion becomes a rejection
            // carrying the exception's text.
            call.resolve(JSObject.fromJSONObject(contactHelper.getContacts(logAccountStats)));
        } catch (Exception e) {
            call.reject("Plugin error on getContacts: " + e.toString());
        }
    }

    private void createContactsCall(PluginCall call) {
        // getArray gives null when "contacts" is missing or is not an array, and that null goes to
        // the helper unchanged.
        JSArray contacts = call.getArray("contacts");
        try {
            call.resolve(JSObject.fromJSONObject(contactHelper.createContacts(contacts)));
        } catch (Exception e) {
            call.reject("Plugin error on createContacts: " + e.toString());
        }
    }

    private void updateContactsCall(PluginCall call) {
        JSArray contacts = call.getArray("contacts");
        try {
            call.resolve(JSObject.fromJSONObject(contactHelper.updateContacts(contacts)));
        } catch (Exception e) {
            call.reject("Plugin error on updateContacts: " + e.toString());
        }
    }

    private void deleteContactsCall(PluginCall call) {
        // Reads the "pairs" key, so the JavaScript caller must send its delete targets under that
        // name.
        JSArray ids = call.getArray("pairs");
        try {
            call.resolve(JSObject.fromJSONObject(contactHelper.deleteContacts(ids)));
        } catch (Exception e) {
            call.reject("Plugin error on deleteContacts: " + e.toString());
        }
    }

    private void getPhotosCall(PluginCall call) {
        // The photo lookup takes its list from the "contactIds" key.
        JSArray contactIds = call.getArray("contactIds");
        try {
            call.resolve(JSObject.fromJSONObject(contactHelper.getPhotos(contactIds)));
        } catch (Exception e) {
            call.reject("Plugin error on getPhotos: " + e.toString());
        }
    }

    // Builds the Logger and ContactHelper on the first plugin call, using the plugin's activity,
    // then empties the logger so its entries cover only the current call.
    private void prepare() {
        if (this.contactHelper == null) {
            this.logger = new Logger();
            this.contactHelper = new ContactHelper(super.getActivity(), this.logger);
        }
        this.logger.clearLogs();
    }
}
