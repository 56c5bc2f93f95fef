/*
 * Stores string values in one private SharedPreferences file and keeps a persisted counter on top
 * of it. Each write uses apply, so it returns before the value reaches disk.
 */
package com.cynelin.android

import android.app.Activity
import android.content.Context

private const val PREFS_NAME = "group.com.cynelin.cynelin.widgets"

fun savePref(context: Context, key: String, value: String) {
    val prefsEditor = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit()
    prefsEditor.putString(key, value)
    prefsEditor.apply()
}

fun loadPref(context: Context, key: String): String? {
    val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
    return sharedPrefs.getString(key, null)
}

fun deletePref(context: Context, key: String) {
    val prefsEditor = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit()
    prefsEditor.remove(key)
    prefsEditor.apply()
}

// getPendingIntentRequestCode returns a unique numerical identifier required by PendingIntent.
fun getPendingIntentRequestCode(context: Context): Int {
    val lastUsedRequestCode: String? = loadPref(context, "requestCode")
    try {
        var requestCode = 0
        // With a stored "4", the code parses 4, returns 5 and saves "5"; with nothing stored, it
        // returns and saves 0.
        if (lastUsedRequestCode != null) {
            requestCode = Integer.parseInt(lastUsedRequestCode)
            requestCode += 1
        }
        savePref(context, "requestCode", requestCode.toString())
        return requestCode
    } catch (e: NumberFormatException) {
        println(e)
    }
    // Reached only when the stored text is not a number, and it resets the counter to 0.
    savePref(context, "requestCode", "0")
    return 0
}
