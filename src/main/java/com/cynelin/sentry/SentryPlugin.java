/*
 * Bridges JavaScript calls from a Capacitor app into the Sentry Android SDK. Each plugin method
 * reads named options from the PluginCall, turns them into Sentry user, tag, extra, message,
 * exception or breadcrumb data, and hands them to the static Sentry API before resolving the call.
 * The class keeps no state of its own, so context set here lives in the Sentry scope and is
 * attached to later captures. Level strings sent from JavaScript are mapped to SentryLevel through
 * one shared helper.
 */
package com.cynelin.sentry;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.protocol.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@NativePlugin(
        name = "Sentry"
)
public class SentryPlugin extends Plugin {
    private static String TAG = "SentryPlugin";

    public SentryPlugin() {
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        // Resolves at once without configuring the Sentry SDK.
        call.resolve();
    }

    @PluginMethod
    public void crash(PluginCall call) {
        // Throws without resolving the call, so the exception propagates out of the plugin method.
        throw new RuntimeException();
    }

    @PluginMethod
    public void setUser(PluginCall call) {

        String email = call.getString("email");
        String id = call.getString("id");
        String ipAddress = call.getString("ipAddress");
        String username = call.getString("username");
        JSObject others = call.getObject("data");

        User user = new User();
        user.setEmail(email);
        user.setId(id);
        user.setIpAddress(ipAddress);
        user.setUsername(username);

        // Every value under "data" is read as a string, so {"plan":"pro"} becomes plan=pro. An
        // absent or empty object leaves the user's extra fields unset.
        Map<String, String> data = new HashMap<>();
        if (others != null) {
            Iterator<String> keys = others.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, others.getString(key));
            }
        }

        if (!data.isEmpty()) {
            user.setOthers(data);
        }

        // Replaces the user on the Sentry scope, and fields missing from the call are set as null.
        Sentry.setUser(user);
        call.resolve();
    }

    @PluginMethod
    public void setTags(PluginCall call) {
        JSObject tags = call.getObject("tags");

        // Each entry becomes its own scope tag, with its value read as a string.
        Iterator<String> keys = tags.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Sentry.setTag(key, tags.getString(key));
        }
        call.resolve();
    }

    @PluginMethod
    public void setExtra(PluginCall call) {
        JSObject extra = call.getObject("extra");

        // Each entry is stored as a separate extra, with its value read as a string.
        Iterator<String> keys = extra.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Sentry.setExtra(key, extra.getString(key));
        }
        call.resolve();
    }

    @PluginMethod
    public void clearContext(PluginCall call) {
        // noop, implement if applicable.
        call.resolve();
    }

    @PluginMethod
    public void captureMessage(PluginCall call) {
        // An omitted level defaults to "error", so a plain message is reported as ERROR.
        String level = call.getString("level", "error");
        String message = call.getString("message");

        SentryLevel sentryLevel = getLevelFromString(level);
        Sentry.captureMessage(message, sentryLevel);
        call.resolve();
    }

    @PluginMethod
    public void captureException(PluginCall call) {
        try {
            JSObject exception = call.getObject("exception");
            String message = exception.getString("message");
            String stack = exception.getString("stack");

            // cause
            Throwable cause = null;
            // The JavaScript stack text becomes the message of a synthetic cause, so it travels
            // with the event. A null or empty stack leaves the exception without a cause.
            if (stack != null && stack.length() != 0) {
                cause = new Throwable(stack);
            }
            Sentry.captureException(new Exception(message, cause));
            call.resolve();
        } catch (Exception e) {
            Sentry.captureException(e);
            call.resolve();
        }
    }

    @PluginMethod
    public void captureBreadcrumb(PluginCall call) {
        // Level, category and message all have defaults, so a breadcrumb can be recorded from an
        // empty call at DEBUG level.
        String level = call.getString("level", "debug");
        String category = call.getString("category", "");
        String message = call.getString("message", "");
        JSObject data = call.getObject("data");

        Breadcrumb breadcrumb = new Breadcrumb();
        breadcrumb.setLevel(getLevelFromString(level));
        breadcrumb.setCategory(category);
        breadcrumb.setMessage(message);

        if (data != null) {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                breadcrumb.setData(key, data.getString(key));
            }
        }

        Sentry.addBreadcrumb(breadcrumb);
        call.resolve();
    }

    private SentryLevel getLevelFromString(String level) {
        // Matches are exact and case-sensitive. "critical" maps to FATAL, while unrecognised
        // strings such as "fatal" or "Error" fall through to DEBUG.
        switch (level) {
            case "info":
                return SentryLevel.INFO;
            case "warning":
                return SentryLevel.WARNING;
            case "error":
                return SentryLevel.ERROR;
            case "critical":
                return SentryLevel.FATAL;
            default:
                return SentryLevel.DEBUG;
        }
    }
}
