/*
 * Capacitor plugin exposing minimize: it hands the host activity to an AppMinimize instance, then
 * resolves the call.
 */
package com.cynelin.capacitor.appminimize;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppMinimize")
public class AppMinimizePlugin extends Plugin {

    private AppMinimize implementation = new AppMinimize();

    @PluginMethod
    public void minimize(PluginCall call) {
      AppCompatActivity activity = getActivity();
      this.implementation.minimize(activity);
      // The call resolves with no payload as soon as the helper returns.
      call.resolve();
    }
  }
