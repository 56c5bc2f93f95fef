/*
 * Builds, without launching, an Intent for the system settings screen of a named app package; the
 * caller starts it.
 */
package com.cynelin.capacitor.nativesettings;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class NativeSettings {

    public Intent openAppPermissionSettings(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK allows starting it from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

}
