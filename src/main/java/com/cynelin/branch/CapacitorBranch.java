/*
 * Starts a Branch SDK session from a Capacitor plugin call and answers that call with the
 * referring link parameters. handleOnStart stores the activity and creates the Branch auto
 * instance. initSession relies on that stored activity, since it reads the activity's launch
 * intent and passes that intent's URI to Branch. A SessionListener tied to the call then resolves
 * with the parameters under "value", resolves with a null value, or rejects with the error text.
 */
package com.cynelin.branch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

@NativePlugin()
public class CapacitorBranch extends Plugin {
    private static String TAG = "capacitor-branch";
    private String deepLinkUrl;
    private PluginCall savedCall;
    private Branch instance;

    private Activity activity;


    @Override
    protected void handleOnStart() {
        this.activity = this.getActivity();
        Branch.disableInstantDeepLinking(true);
        Branch.getAutoInstance(activity.getApplicationContext());
    }

    @PluginMethod
    public void initSession(final PluginCall call) {
        this.savedCall = call;

        Intent intent = activity.getIntent();
        Uri data = intent.getData();
        if (data != null && data.isHierarchical()) {
            this.deepLinkUrl = data.toString();
            Log.d(TAG, "initSession: data: " + data.toString());
        } else {
            Log.d(TAG, "initSession: data: is null");
        }
        this.instance = Branch.getAutoInstance(activity.getApplicationContext());
        this.instance.initSession(new SessionListener(call), data, activity);
    }

    @PluginMethod
    public void setCookieBasedMatching(PluginCall call) {
        Log.d(TAG, "setCookieBasedMatching: called");
        call.success();
    }

    /**
     * Keeps its own reference to the call it was built with, so each initSession answers its own
     * call rather than the outer savedCall field.
     */
    protected class SessionListener implements Branch.BranchReferralInitListener {

        private PluginCall savedCall;

        public SessionListener(PluginCall savedCall) {
            this.savedCall = savedCall;
        }

        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
            // With no call there is nothing to answer, so the result is dropped after logging.
            if (this.savedCall == null) {
                Log.d(TAG, "onInitFinished: call is null");
                return;
            } else {
                Log.d(TAG, "onInitFinished: called");
            }

            if (error != null) {
                Log.d(TAG, "onInitFinished: error: " + error.toString());
                this.savedCall.error(error.toString());
                return;
            }

            final JSObject ret = new JSObject();

            // A session with no link data still resolves, with value null, so JavaScript can tell
            // "no link" apart from an error, which rejects.
            if (referringParams == null) {
                Log.d(TAG, "onInitFinished: no deeplink data found");
                ret.put("value", null);
                this.savedCall.resolve(ret);
                return;
            }

            ret.put("value", referringParams);
            Log.d(TAG, "onInitFinished: opened app with deeplink data: " + ret.toString());
            this.savedCall.resolve(ret);
        }
    }
}
