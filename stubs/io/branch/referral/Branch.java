// Plain stand-in for the Branch deep-link SDK, whose sessions need Branch's servers and an
// account key: only the members the CapacitorBranch plugins call. A session answers from the link
// it is handed, with no attribution server behind it.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    /** Answers a session: the link data, or an error. */
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;

    private Branch() {
    }

    /** Sessions here always wait for initSession, so there is nothing to switch off. */
    public static void disableInstantDeepLinking(boolean disable) {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    /**
     * Answers the listener with the link's query parameters and "+clicked_branch_link", true when
     * the app was opened on a hierarchical link.
     */
    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            boolean clicked = data != null && data.isHierarchical();
            if (clicked) {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            }
            params.put("+clicked_branch_link", clicked);
        } catch (JSONException e) {
            callback.onInitFinished(null, new BranchError(e.getMessage()));
            return false;
        }
        callback.onInitFinished(params, null);
        return true;
    }
}
