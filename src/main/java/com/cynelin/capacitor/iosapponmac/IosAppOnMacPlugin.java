/*
 * Exposes a Capacitor plugin method that always resolves its JavaScript call with a fixed result.
 */
package com.cynelin.capacitor.iosapponmac;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "IosAppOnMac")
public class IosAppOnMacPlugin extends Plugin {

    @PluginMethod
    public void isiOSAppOnMac(PluginCall call) {
        JSObject ret = new JSObject();
        // Constant false: no device or platform check is made before resolving.
        ret.put("value", false);
        call.resolve(ret);
    }

}
