package com.cynelin.capacitor.appminimize;

import android.app.Activity;

public class AppMinimize {

    /** Sends the activity's whole task to the back, as the home button would. */
    public void minimize(Activity activity) {
        activity.moveTaskToBack(true);
    }
}
