/*
 * Bridges Branch deep-link session start-up to a Capacitor JavaScript call. When the plugin
 * starts, instant deep linking is turned off and Branch is auto-initialized against the
 * application context. initSession then reads the launching intent's URI and starts a Branch
 * session, and the per-call SessionListener settles the JavaScript call with either the referring
 * parameters or the Branch error. handleOnStart must run before initSession, because it sets the
 * activity field that initSession reads. setCookieBasedMatching only logs and resolves.
 */
package com.cynelin.capacitor.branchio;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

@CapacitorPlugin
public class CapacitorBranch extends Plugin {
    private static final String TAG = "capacitor-branch";
    private Branch instance;
    private String deepLinkUrl;
    private Activity activity;
    private PluginCall savedCall;

    /**
     * Holds its own call reference, so each session start settles the call that began it even if
     * the outer savedCall is later replaced.
     */
    protected class SessionListener implements Branch.BranchReferralInitListener {
        private final PluginCall savedCall;

        public SessionListener(PluginCall call) {
            this.savedCall = call;
        }

        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            if (savedCall == null) {
                Log.d(TAG, "onInitFinished: call is null");
                return;
            }

            Log.d(TAG, "onInitFinished: called");
            if (error != null) {
                Log.d(TAG, "onInitFinished: error: " + error.toString());
                // report an error out if there was one
                savedCall.reject(error.toString());
                return;
            }
            JSObject viaDeeplink = new JSObject();
            if (referringParams == null) {
                Log.d(TAG, "onInitFinished: no deeplink data found");
                viaDeeplink.put("value", null); // no deeplink data found
                savedCall.resolve(viaDeeplink);
                return;
            }

            // Resolves as { value: referringParams }, while the null value above lets JavaScript
            // tell a launch without Branch data apart.
            viaDeeplink.put("value", referringParams);
            Log.d(TAG, "onInitFinished: opened app with deeplink data: " + viaDeeplink.toString());
            savedCall.resolve(viaDeeplink);
        }
    }

    @Override
    protected void handleOnStart() {
        activity = getActivity();
        Branch.disableInstantDeepLinking(true);
        Branch.getAutoInstance(activity.getApplicationContext());
    }

    @PluginMethod()
    public void initSession(PluginCall call) {
        savedCall = call; // save so can use later

        // try to get intent data
        Uri intentUri = activity.getIntent().getData();
        // Non-hierarchical URIs are only logged as missing, yet the raw intentUri is still passed
        // to Branch below.
        if (intentUri != null && intentUri.isHierarchical()) { // make sure uri is not null
            deepLinkUrl = intentUri.toString();
            Log.d(TAG, "initSession: data: " + intentUri.toString());
        } else {
            Log.d(TAG, "initSession: data: is null");
        }

        instance = Branch.getAutoInstance(activity.getApplicationContext());
        instance.initSession(new SessionListener(call), intentUri, activity);
    }

    @PluginMethod()
    public void setCookieBasedMatching(PluginCall call) {
        Log.d(TAG, "setCookieBasedMatching: called");
        call.resolve();
    }
}
