/*
 * Capacitor plugin named Contacts that exposes six JS-callable contact methods, each gated by the
 * same contacts and accounts permission check. Every entry method runs prepare first: on the first
 * call it builds the shared logger and ContactHelper, clears the logger, and either continues at
 * once or saves the call and asks for permissions under that method's own request code. When the
 * user answers, handleRequestPermissionsResult takes the saved call back and uses the request code
 * to resume the matching private method. Each private method reads its arguments, delegates to
 * ContactHelper and resolves with its JSON result or rejects with the exception text.
 */
package com.cynelin.contacts;

import android.Manifest;
import android.content.pm.PackageManager;

import com.cynelin.capacitor.contacts.ContactHelper;
import com.cynelin.capacitor.contacts.Logger;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import org.json.JSONObject;

/**
 * The request codes here must match the cases in handleRequestPermissionsResult, or a granted
 * request resumes nothing.
 */
@NativePlugin(
    name = "Contacts",
    // permission strings
    permissions = {
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS
    },
    // request codes
    requestCodes = {
        PluginRequestCodes.CONTACTS_CHECK_PERMISSIONS_REQUEST,
        PluginRequestCodes.CONTACTS_READ_REQUEST,
        PluginRequestCodes.CONTACTS_CREATE_REQUEST,
        PluginRequestCodes.CONTACTS_UPDATE_REQUEST,
        PluginRequestCodes.CONTACTS_DELETE_REQUEST,
        PluginRequestCodes.CONTACTS_PHOTO_READ_REQUEST
    }
)
public class NativeContacts extends Plugin {
    private static final String LOG_TAG = "Contact Query";
    private static final String READ = Manifest.permission.READ_CONTACTS;
    private static final String WRITE = Manifest.permission.WRITE_CONTACTS;
    private static final String ACCOUNTS = Manifest.permission.GET_ACCOUNTS;

    // Left null until the first prepare call, because the activity it needs is only read at call
    // time.
    private ContactHelper contactHelper;
    private Logger logger;

    @PluginMethod()
    public void checkPermissions(PluginCall call) {
        if (!this.prepare(call, PluginRequestCodes.CONTACTS_CHECK_PERMISSIONS_REQUEST)) return;

        this.checkPermissionsCall(call);
    }

    @PluginMethod()
    public void getContacts(PluginCall call) {
        if (!this.prepare(call, PluginRequestCodes.CONTACTS_READ_REQUEST)) return;

        this.getContactsCall(call);
    }

    @PluginMethod()
    public void createContacts(PluginCall call) {
        if (!this.prepare(call, PluginRequestCodes.CONTACTS_CREATE_REQUEST)) return;

        this.createContactsCall(call);
    }

    @PluginMethod()
    public void updateContacts(PluginCall call) {
        if (!this.prepare(call, PluginRequestCodes.CONTACTS_UPDATE_REQUEST)) return;

        this.updateContactsCall(call);
    }

    @PluginMethod()
    public void deleteContacts(PluginCall call) {
        if (!this.prepare(call, PluginRequestCodes.CONTACTS_DELETE_REQUEST)) return;

        this.deleteContactsCall(call);
    }

    @PluginMethod()
    public void getPhotos(PluginCall call) {
        if (!this.prepare(call, PluginRequestCodes.CONTACTS_PHOTO_READ_REQUEST)) return;

        this.getPhotosCall(call);
    }

    // The request code picks which method to re-run once permission is granted, so the plugin call
    // saved in prepare gets its answer here.
    @Override
    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);

        logger.d(LOG_TAG, "handling request perms result");

        PluginCall savedCall = getSavedCall();
        // With no saved call there is nothing to resolve or reject, so the result is only logged.
        if (savedCall == null) {
            this.logger.d(LOG_TAG, "No stored plugin call for permissions request result");
            return;
        }

        // A single denied permission rejects the whole call; an empty result array skips this loop
        // and falls through to the dispatch below.
        for(int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                savedCall.error("User denied permission");
                return;
            }
        }

        switch (requestCode)
        {
            case PluginRequestCodes.CONTACTS_CHECK_PERMISSIONS_REQUEST:
                this.checkPermissionsCall(savedCall);
                break;
            case PluginRequestCodes.CONTACTS_READ_REQUEST:
                this.getContactsCall(savedCall);
                break;
            case PluginRequestCodes.CONTACTS_CREATE_REQUEST:
                this.createContactsCall(savedCall);
                break;
            case PluginRequestCodes.CONTACTS_UPDATE_REQUEST:
                this.updateContactsCall(savedCall);
                break;
            case PluginRequestCodes.CONTACTS_DELETE_REQUEST:
                this.deleteContactsCall(savedCall);
                break;
            case PluginRequestCodes.CONTACTS_PHOTO_READ_REQUEST:
                this.getPhotosCall(savedCall);
                break;
            // An unknown request code leaves the saved call unanswered.
            default:
                break;
        }
    }

    private void checkPermissionsCall(PluginCall call)
    {
        try {
            JSONObject checkPermissionsRes = this.contactHelper.checkPermissions();
            call.resolve(JSObject.fromJSONObject(checkPermissionsRes));
        } catch (Exception e) {
            call.reject("Plugin error on checkPermissions: " + e.toString());
        }
    }

    private void getContactsCall(PluginCall call)
    {
        // Defaults to false when the JS side omits the flag.
        boolean logAccountStats = call.getBoolean("logAccountStats", false);

        try {
            JSONObject getRes = contactHelper.getContacts(logAccountStats);
            call.resolve(JSObject.fromJSONObject(getRes));
        }
        catch (Exception e) {
            call.reject("Plugin error on getContacts: " + e.toString());
        }
    }

    private void createContactsCall(PluginCall call)
    {
        // The array is passed to the helper as-is, and any exception the helper throws becomes a
        // rejection rather than a crash.
        JSArray contacts = call.getArray("contacts");

        try {
            JSONObject createRes = this.contactHelper.createContacts(contacts);
            call.resolve(JSObject.fromJSONObject(createRes));
        }
        catch (Exception e) {
            call.reject("Plugin error on createContacts: " + e.toString());
        }
    }

    private void updateContactsCall(PluginCall call)
    {
        JSArray contacts = call.getArray("contacts");

        try {
            JSONObject updateRes = this.contactHelper.updateContacts(contacts);
            call.resolve(JSObject.fromJSONObject(updateRes));
        }
        catch (Exception e) {
            call.reject("Plugin error on updateContacts: " + e.toString());
        }
    }

    private void deleteContactsCall(PluginCall call)
    {
        // Deletion reads its input from the key "pairs", not "contacts" as create and update do.
        JSArray keyPairs = call.getArray("pairs");

        try {
            JSONObject deleteRes = this.contactHelper.deleteContacts(keyPairs);
            call.resolve(JSObject.fromJSONObject(deleteRes));
        }
        catch (Exception e) {
            call.reject("Plugin error on deleteContacts: " + e.toString());
        }
    }

    private void getPhotosCall(PluginCall call)
    {
        // The JS key is "contactIds", so photos are looked up by contact id.
        JSArray photoIds = call.getArray("contactIds");
        try {
            JSONObject photosRes = this.contactHelper.getPhotos(photoIds);
            call.resolve(JSObject.fromJSONObject(photosRes));
        } catch (Exception e) {
            call.reject("Plugin error on getPhotos: " + e.toString());
        }
    }
    
    // Returns true when the caller may go on now; false means the call was saved and will be
    // resumed from handleRequestPermissionsResult.
    private boolean prepare(PluginCall call, int permRequestCode)
    {
        if (this.contactHelper == null) {
            this.logger = new Logger();
            this.contactHelper = new ContactHelper(this.getActivity(), this.logger);
        }

        // Cleared on every call, so any logs gathered reflect only the current request.
        this.logger.clearLogs();

        // All three permissions are requested together under the caller's request code, which is
        // how the result is routed back to the right method.
        if (!this.hasRequiredPermissions()) {          
            this.logger.d(LOG_TAG, "Does not have permission. Will request and repeat call.");
            this.saveCall(call);
            pluginRequestPermissions(new String[] { READ, WRITE, ACCOUNTS, }, permRequestCode);
            return false;
        }

        return true;
    }
}
