/*
 * Exposes one bridge method, which starts the Intent that NativeSettings builds from this app's
 * package name and then resolves the call with no data.
 */
package com.cynelin.capacitor.nativesettings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeSettings")
public class NativeSettingsPlugin extends Plugin {

    private NativeSettings implementation = new NativeSettings();

    @PluginMethod
    public void openAppPermissionSettings(PluginCall call) {
        getActivity().startActivity(implementation.openAppPermissionSettings(getContext().getPackageName()));
        // Resolves as soon as the activity has started, not when the user leaves it.
        call.resolve();
    }
}
