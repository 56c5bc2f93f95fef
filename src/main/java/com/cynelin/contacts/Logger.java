/*
 * Keeps an in-memory JSON record of debug and error messages while also forwarding each one to the
 * Android system log. Each d or e call appends an object with level, tag and message to one shared
 * array; getLogs hands out that live array and clearLogs swaps in a fresh one, so entries pile up
 * until clearLogs is called.
 */
package com.cynelin.contacts;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class Logger
{
    /**
     * Replaced rather than emptied by clearLogs, so a caller still holding the old array from
     * getLogs keeps seeing the old entries.
     */
    private JSONArray logs = new JSONArray();

    public Logger()
    {
        android.util.Log.d("Logger", "new logger created");
    }

    public void d(String tag, String log)
    {
        this.logs.put(this.logToObject("debug",tag,log, null));
        android.util.Log.d(tag, log);
    }

    public void d(String tag, String log, Throwable e)
    {
        this.logs.put(this.logToObject("debug",tag,log, e));
        android.util.Log.d(tag, log, e);
    }

    public void e(String tag, String log)
    {
        this.logs.put(this.logToObject("error",tag,log, null));
        android.util.Log.e(tag, log);
    }

    public void e(String tag, String log, Throwable e)
    {
        this.logs.put(this.logToObject("error",tag,log, e));
        android.util.Log.e(tag, log, e);
    }
    
    public JSONArray getLogs()
    {
        return  this.logs;
    }

    public void clearLogs()
    {
        this.logs = new JSONArray();
    }

    /**
     * A throwable is folded into the message text, e.g. log "Read failed" with an
     * IllegalStateException("x") gives "Read failed, error: java.lang.IllegalStateException: x".
     */
    private JSONObject logToObject(String level, String tag, String log, Throwable e)
    {
        JSONObject obj = new JSONObject();
        String message;
        try {
            if (e != null) {
                message = log + ", error: " + e.toString();
            }
            else {
                message = log;
            }

            obj.put("level", level);
            obj.put("tag", tag);
            obj.put("message", message);
        }
        catch (Exception ex) {
            Log.e("Logger","Converting log to object error", ex);
        }

        return obj;
    }
}
