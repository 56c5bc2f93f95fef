/*
 * Cancels notifications whose integer ids are stored as keys in a private shared-preferences file,
 * deleting each key after its cancel so a later call finds an empty file and returns early. The
 * two private helpers only fetch the system notification service and that preferences file.
 */
package com.cynelin.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Set;

class LegacyNotificationCleaner {

    private final static String TAG = "legacy-notif-cleaner";
    private final static String CORDOVA_PREF_ID = "NOTIFICATION_ID";

    static void removeLegacyNotifications(Context context){
        Log.d(TAG, "removeLegacyNotifications: will clear legacy notifications");
        SharedPreferences prefs = getPrefs(context, CORDOVA_PREF_ID);
        // Only the keys are used; the stored values are never read.
        Set<String> storedNotificationIds = prefs.getAll().keySet();
        if (storedNotificationIds.size() == 0) {
            Log.d(TAG, ": no legacy notifications found");
            return;
        }
        Log.d(TAG, "removeLegacyNotifications: found legacy notifications: " + storedNotificationIds.toString());
        NotificationManager notificationManager = getNotificationManager(context);
        for (String storedNotificationFeedId : storedNotificationIds) {
            Log.d(TAG, "removeLegacyNotifications: will try to cancel notification: " + storedNotificationFeedId);
            // A key that is not a decimal integer makes parseInt throw NumberFormatException,
            // which ends the loop and leaves that key and any unvisited keys stored.
            notificationManager.cancel(Integer.parseInt(storedNotificationFeedId));
            // apply() writes in the background, one edit per key.
            prefs.edit().remove(storedNotificationFeedId).apply();
        }
    }

    private static NotificationManager getNotificationManager(Context context) {
        return ((NotificationManager)context.
                getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static SharedPreferences getPrefs(Context context, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

}
