/*
 * Calls three small plugins once each on a launched app host and checks their effect: minimize
 * moves the task to the back, isiOSAppOnMac answers false, and openAppPermissionSettings starts
 * the details screen for this app.
 */
package com.cynelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallPluginsTest {
    private AppHost host;

    @Before
    public void launch() throws Exception {
        host = AppHost.launch(null);
    }

    @Test
    public void minimizeSendsTheTaskToTheBack() throws Exception {
        // Checked before the call so the assert after it shows minimize itself moved the task
        // back.
        assertFalse(shadowOf(host.activity).isTaskMovedToBack());
        assertTrue(host.call("AppMinimize", "minimize", null).getBoolean("success"));
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }

    @Test
    public void isiOSAppOnMacIsFalse() throws Exception {
        assertFalse(host.call("IosAppOnMac", "isiOSAppOnMac", null).getJSONObject("data").getBoolean("value"));
    }

    @Test
    public void openAppPermissionSettingsOpensThisAppsDetails() throws Exception {
        JSONObject answer = host.call("NativeSettings", "openAppPermissionSettings", null);
        assertTrue(answer.getBoolean("success"));
        Intent settings = host.nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is a package: URI naming the app's own package, which picks whose details
        // screen opens.
        assertEquals("package:com.cynelin.android", settings.getDataString());
    }
}
