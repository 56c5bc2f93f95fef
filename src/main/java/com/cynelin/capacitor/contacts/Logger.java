/*
 * Records debug and error messages both to Android logcat and to an in-memory JSON array of
 * objects with level, tag and message keys. A caller reads the collected entries with getLogs and
 * starts over with clearLogs. Each d or e call appends its entry before writing to logcat, and a
 * throwable is folded into the stored message text.
 */
package com.cynelin.capacitor.contacts;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class Logger {
    private JSONArray logs;

    public Logger() {
        this.logs = new JSONArray();
        Log.d("Logger", "new logger created");
    }

    public void d(String tag, String msg) {
        this.logs.put(this.logToObject("debug", tag, msg, null));
        Log.d(tag, msg);
    }

    public void d(String tag, String msg, Throwable tr) {
        this.logs.put(this.logToObject("debug", tag, msg, tr));
        Log.d(tag, msg, tr);
    }

    public void e(String tag, String msg) {
        this.logs.put(this.logToObject("error", tag, msg, null));
        Log.e(tag, msg);
    }

    public void e(String tag, String msg, Throwable tr) {
        this.logs.put(this.logToObject("error", tag, msg, tr));
        Log.e(tag, msg, tr);
    }

    public JSONArray getLogs() {
        return this.logs;
    }

    /**
     * Replaces the array instead of emptying it, so an array returned earlier by getLogs keeps its
     * old entries.
     */
    public void clearLogs() {
        this.logs = new JSONArray();
    }

    private JSONObject logToObject(String level, String tag, String msg, Throwable tr) {
        JSONObject resLog = new JSONObject();
        try {
            if (tr != null) {
                // The throwable survives only as text in the stored entry, for example "failed,
                // error: java.lang.IllegalStateException: x".
                msg += ", error: " + tr.toString();
            }
            resLog.put("level", level);
            resLog.put("tag", tag);
            resLog.put("message", msg);
        } catch (Exception e) {
            Log.e("Logger", "Converting log to object error", e);
        }
        return resLog;
    }
}
