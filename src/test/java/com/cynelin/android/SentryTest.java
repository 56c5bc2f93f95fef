/*
 * Checks that the Sentry plugin's calls reach the Sentry SDK, which launching the app enables.
 * Before each test a beforeSend hook adds every event to the list and returns null, so events are
 * dropped instead of sent but kept in capture order. Tests then read levels, messages and
 * throwables from that list by index, or read the current scope directly.
 */
package com.cynelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;

@RunWith(RobolectricTestRunner.class)
public class SentryTest {
    private AppHost host;
    private final List<SentryEvent> events = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        host = AppHost.launch(null);
        assertTrue(Sentry.isEnabled());
        // Returning null drops the event after recording it; the list order is the capture order
        // that the index-based asserts rely on.
        Sentry.getCurrentHub().getOptions().setBeforeSend((event, hint) -> {
            events.add(event);
            return null;
        });
    }

    /**
     * Every plugin call here must answer success; options is JSON text parsed before the call.
     */
    private void sentry(String method, String options) throws Exception {
        assertTrue(host.call("Sentry", method, new JSONObject(options)).getBoolean("success"));
    }

    @Test
    public void userTagsExtrasAndBreadcrumbsLandInTheScope() throws Exception {
        sentry("initialize", "{}");
        sentry("setUser", "{\"id\":\"u1\",\"email\":\"ann@example.com\",\"username\":\"ann\",\"data\":{\"plan\":\"pro\"}}");
        sentry("setTags", "{\"tags\":{\"screen\":\"home\"}}");
        sentry("setExtra", "{\"extra\":{\"cards\":\"3\"}}");
        sentry("captureBreadcrumb", "{\"level\":\"warning\",\"category\":\"nav\",\"message\":\"opened\",\"data\":{\"to\":\"home\"}}");
        // clearContext runs last, yet every value asserted below is still in the scope.
        sentry("clearContext", "{}");

        Sentry.configureScope(scope -> {
            assertEquals("u1", scope.getUser().getId());
            assertEquals("ann@example.com", scope.getUser().getEmail());
            assertEquals("ann", scope.getUser().getUsername());
            assertEquals("pro", scope.getUser().getOthers().get("plan"));
            assertEquals("home", scope.getTags().get("screen"));
            assertEquals("3", scope.getExtras().get("cards"));
            // The scope may hold other breadcrumbs too, so the last one with category nav is
            // picked.
            Breadcrumb crumb = null;
            for (Breadcrumb each : scope.getBreadcrumbs()) {
                crumb = "nav".equals(each.getCategory()) ? each : crumb;
            }
            assertEquals(SentryLevel.WARNING, crumb.getLevel());
            assertEquals("opened", crumb.getMessage());
            assertEquals("home", crumb.getData("to"));
        });
    }

    @Test
    public void captureMessageMapsTheLevelNames() throws Exception {
        // Pairs of plugin level name and expected SentryLevel name; critical maps to FATAL and
        // verbose to DEBUG.
        String[][] levels = {{"info", "INFO"}, {"warning", "WARNING"}, {"error", "ERROR"}, {"critical", "FATAL"}, {"verbose", "DEBUG"}};
        for (String[] level : levels) {
            sentry("captureMessage", "{\"level\":\"" + level[0] + "\",\"message\":\"m\"}");
        }
        sentry("captureMessage", "{\"message\":\"no level\"}");

        for (int i = 0; i < levels.length; i++) {
            assertEquals(SentryLevel.valueOf(levels[i][1]), events.get(i).getLevel());
        }
        // The message sent without a level is event index 5, after the five levelled ones, and
        // gets ERROR.
        assertEquals(SentryLevel.ERROR, events.get(levels.length).getLevel());
        assertEquals("no level", events.get(levels.length).getMessage().getFormatted());
    }

    @Test
    public void captureExceptionKeepsTheJsStackAsCauseWhenThereIsOne() throws Exception {
        // A non-empty JS stack becomes the cause of the captured throwable, with the stack text as
        // its message; an empty stack gives no cause.
        sentry("captureException", "{\"exception\":{\"message\":\"boom\",\"stack\":\"at render (app.js:1)\"}}");
        sentry("captureException", "{\"exception\":{\"message\":\"no stack\",\"stack\":\"\"}}");

        assertEquals("boom", events.get(0).getThrowable().getMessage());
        assertEquals("at render (app.js:1)", events.get(0).getThrowable().getCause().getMessage());
        assertEquals("no stack", events.get(1).getThrowable().getMessage());
        assertNull(events.get(1).getThrowable().getCause());
    }

    @Test
    public void crashThrowsOnThePluginThread() throws Exception {
        // The crash reaches the caller as an IllegalStateException, and the plugin thread it was
        // thrown on is dead afterwards.
        Throwable cause = assertThrows(IllegalStateException.class, () -> host.call("Sentry", "crash", null));

        assertFalse(host.pluginThread.isAlive());
        // Walk down to the innermost cause, whose top frame must be a method named crash.
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertEquals("crash", cause.getStackTrace()[0].getMethodName());
    }
}
