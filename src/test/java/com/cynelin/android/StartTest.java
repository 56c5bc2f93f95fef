/*
 * Checks what launching the app does by itself: each plugin in PLUGINS is registered with the
 * bridge, and a notification whose id is stored as a key in the NOTIFICATION_ID preferences is
 * cancelled and its entry removed.
 */
package com.cynelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String[] PLUGINS = {"WidgetsBridge", "CapacitorCalendar", "NativeContacts",
            "CardScanner", "NFC", "AppMinimize", "IosAppOnMac", "NativeSettings", "CapacitorBranch", "Sentry"};

    @Test
    public void launchRegistersEveryPluginAndCancelsLegacyNotifications() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Two notifications are posted but only id 7 is stored, so after launch 7 is gone and 8
        // remains, leaving a count of 1.
        notifications.notify(7, new Notification());
        notifications.notify(8, new Notification());
        context.getSharedPreferences("NOTIFICATION_ID", Context.MODE_PRIVATE).edit().putString("7", "feed").commit();

        AppHost host = AppHost.launch(null);

        for (String plugin : PLUGINS) {
            // The plugin name is the failure message, naming which plugin is missing.
            assertNotNull(plugin, host.bridge.getPlugin(plugin));
        }
        assertEquals(1, shadowOf(notifications).size());
        assertNotNull(shadowOf(notifications).getNotification(8));
        assertFalse(context.getSharedPreferences("NOTIFICATION_ID", Context.MODE_PRIVATE).contains("7"));
    }
}
