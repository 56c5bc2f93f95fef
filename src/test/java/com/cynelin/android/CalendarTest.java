/*
 * Drives the CapacitorCalendar plugin through AppHost as the web layer would, on an app launched
 * afresh before each test. Calls that need calendar permission go through afterPermission, which
 * answers the system dialog with a grant or a denial. The tests check the answers' data and error
 * messages, and also what reaches the device: rows in the calendar provider and the Intent the app
 * starts.
 */
package com.cynelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private AppHost host;

    @Before
    public void launch() throws Exception {
        // A null link launches the app as the launcher does.
        host = AppHost.launch(null);
    }

    private JSONObject calendar(String method, String options) throws Exception {
        return host.call("CapacitorCalendar", method, new JSONObject(options));
    }

    /**
     * When the call's first answer is null because it waits on a permission request, the dialog is
     * answered with grant and the next answer is returned.
     */
    private JSONObject afterPermission(String method, String options, boolean grant) throws Exception {
        return host.callAnsweringPermission("CapacitorCalendar", method, new JSONObject(options), grant);
    }

    @Test
    public void getCalendarsListsTheVisibleCalendarsOnceGranted() throws Exception {
        long work = host.addCalendar("Work", "ann@example.com", "com.google", true);
        // A calendar with VISIBLE 0, which getCalendars must leave out; the length of 1 below
        // checks that.
        host.addCalendar("Hidden", "ann@example.com", "com.google", false);

        JSONObject answer = afterPermission("getCalendars", "{}", true);

        // availableCalendars holds a JSON array written as a string, so it is parsed a second
        // time.
        JSONArray calendars = new JSONArray(answer.getJSONObject("data").getString("availableCalendars"));
        assertEquals(1, calendars.length());
        JSONObject only = calendars.getJSONObject(0);
        assertEquals(work, only.getLong("id"));
        assertEquals("Work", only.getString("displayName"));
        assertEquals("ann@example.com", only.getString("accountName"));
        assertEquals("com.google", only.getString("accountType"));
        assertEquals("ann@example.com", only.getString("ownerAccount"));
    }

    @Test
    public void createEventInsertsTheEventWithEpochTimesOnceGranted() throws Exception {
        // With a non-UTC default zone, the epoch checks below fail if the Z-suffixed times are
        // read as local time rather than UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        long work = host.addCalendar("Work", "ann@example.com", "com.google", true);
        JSONObject answer = afterPermission("createEvent", "{\"calendarId\":" + work + ",\"beginTime\":\"2026-12-18T09:00:00.000Z\","
                + "\"endTime\":\"2026-12-18T10:30:00.000Z\",\"title\":\"Demo\",\"notes\":\"Bring cards\"}", true);
        assertTrue(answer.getBoolean("success"));
        long id = answer.getJSONObject("data").getLong("id");

        try (Cursor event = RuntimeEnvironment.getApplication().getContentResolver().query(Events.CONTENT_URI,
                new String[]{Events.DTSTART, Events.DTEND, Events.TITLE, Events.DESCRIPTION, Events.CALENDAR_ID},
                Events._ID + " = ?", new String[]{String.valueOf(id)}, null)) {
            assertTrue(event.moveToFirst());
            long begin = Instant.parse("2026-12-18T09:00:00Z").toEpochMilli();
            assertEquals(begin, event.getLong(0));
            // 10:30 minus 09:00 is 90 minutes, so DTEND is DTSTART plus 5,400,000 ms.
            assertEquals(begin + 90 * 60 * 1000, event.getLong(1));
            assertEquals("Demo", event.getString(2));
            assertEquals("Bring cards", event.getString(3));
            assertEquals(work, event.getLong(4));
        }

        // Permission was granted above, so these calls answer at once and host.call returns their
        // answers directly.
        JSONObject malformed = calendar("createEvent", "{\"calendarId\":1,\"beginTime\":\"2026-12-18 09:00\",\"endTime\":\"2026-12-18T10:30:00.000Z\"}");
        // Without the T and Z of the ISO form the time does not parse, and the parser's message
        // reaches the caller unchanged.
        assertEquals("Unparseable date: \"2026-12-18 09:00\"", malformed.getJSONObject("error").getString("message"));
        JSONObject noBegin = calendar("createEvent", "{\"calendarId\":1,\"endTime\":\"2026-12-18T10:30:00.000Z\"}");
        assertEquals("beginTime and endTime must be provided", noBegin.getJSONObject("error").getString("message"));
    }

    @Test
    public void deniedPermissionRejectsWithTheMethodsMessage() throws Exception {
        // The error is the permission message, so the denial is answered before calendarId or the
        // missing times are looked at.
        JSONObject create = afterPermission("createEvent", "{\"calendarId\":1}", false);
        assertFalse(create.getBoolean("success"));
        assertEquals("createEvent - Permission is required to access calendar functionality",
                create.getJSONObject("error").getString("message"));
        // The two methods word their permission messages differently, "to access calendar
        // functionality" against "for calendar functionality".
        assertEquals("getCalendars - Permission is required for calendar functionality",
                afterPermission("getCalendars", "{}", false).getJSONObject("error").getString("message"));
    }

    @Test
    public void createEventInteractivelyOpensTheCalendarEditor() throws Exception {
        // Here the times are epoch milliseconds, not ISO strings; 1766052000000 minus
        // 1766048400000 is 3,600,000 ms, one hour. No permission is asked, so the answer comes at
        // once.
        JSONObject answer = calendar("createEventInteractively",
                "{\"beginTime\":1766048400000,\"endTime\":1766052000000,\"title\":\"Lunch\",\"notes\":\"Cafe\"}");
        assertTrue(answer.getBoolean("success"));

        // The editor's Intent is taken from the queue of activities the app started.
        Intent editor = host.nextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        assertEquals(Events.CONTENT_URI, editor.getData());
        assertEquals("Lunch", editor.getStringExtra(Events.TITLE));
        assertEquals("Cafe", editor.getStringExtra(Events.DESCRIPTION));
        assertEquals(1766048400000L, editor.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1766052000000L, editor.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // Without beginTime and endTime the call does not succeed.
        assertFalse(calendar("createEventInteractively", "{\"title\":\"No times\"}").getBoolean("success"));
    }
}
