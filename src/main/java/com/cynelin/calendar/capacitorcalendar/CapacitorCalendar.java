/*
 * Exposes calendar operations to a Capacitor web layer. It can create an event directly through
 * the calendar content provider, open the system event editor prefilled, and list visible
 * calendars. createEvent and getCalendars first check the calendar permission alias. If it is not
 * granted, they request it and resume in the matching callback, which proceeds only if permission
 * was then granted. The direct create path parses UTC timestamps into epoch milliseconds, inserts
 * a row and resolves with the new event ID. The listing path queries on a background executor and
 * returns the calendars as a JSON string.
 */
package com.cynelin.calendar.capacitorcalendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@CapacitorPlugin(
    name = "CapacitorCalendar",
    permissions = {
        @Permission(
            strings = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
            alias = "calendar"
        )
    }
)
public class CapacitorCalendar extends Plugin {

    // Columns fetched for each calendar. Rows are read by position, so the order here must match
    // the PROJECTION_*_INDEX constants.
    public static final String[] EVENT_PROJECTION = new String[]{
            Calendars._ID,                           // 0
            Calendars.ACCOUNT_NAME,                  // 1
            Calendars.ACCOUNT_TYPE,                  // 2
            Calendars.CALENDAR_DISPLAY_NAME,         // 3
            Calendars.OWNER_ACCOUNT                  // 4
    };

    public static final String LOG_TAG = "Calendar";
    // The indices for the projection array above.
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_ACCOUNT_TYPE_INDEX = 2;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 3;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 4;

    @PluginMethod
    public void createEvent(PluginCall call) {
        if (getPermissionState("calendar") != PermissionState.GRANTED) {
            // The callback name must match the @PermissionCallback method's name, since the plugin
            // resumes the saved call by that name.
            requestPermissionForAlias("calendar", call, "createEventCallback");
        } else {
            createEventAfterPermissions(call);
        }
    }

    @PermissionCallback
    public void createEventCallback(PluginCall call) {
        // Rechecks after the permission request. A denial rejects the call instead of attempting
        // the insert.
        if (getPermissionState("calendar") == PermissionState.GRANTED) {
            createEventAfterPermissions(call);
        } else {
            call.reject("createEvent - Permission is required to access calendar functionality");
        }
    }

    private void createEventAfterPermissions(PluginCall call) {
        // The pattern expects milliseconds and a trailing Z. The Z is matched as literal text and
        // means UTC, so the formatter parses in UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues values = new ContentValues();
        try {
            Integer calendarId = call.getInt("calendarId");
            String beginTime = call.getString("beginTime");
            String endTime = call.getString("endTime");
            String title = call.getString("title");
            String notes = call.getString("notes");

            // Only the two times are required. title and notes may be null and are then stored as
            // null columns.
            if (beginTime == null || endTime == null) {
                call.reject("beginTime and endTime must be provided");
                return;
            }
            // parse throws ParseException when the text does not match the pattern, for example
            // when the milliseconds or the trailing Z are missing. The catch below turns this into
            // a rejection.
            Date beginDate = dateFormat.parse(beginTime);
            Date endDate = dateFormat.parse(endTime);
            // getTime gives milliseconds since the epoch, the unit DTSTART and DTEND take. An
            // instant 1.5 seconds past the epoch is stored as 1500.
            values.put(Events.DTSTART, beginDate.getTime());
            values.put(Events.DTEND, endDate.getTime());
            values.put(Events.TITLE, title);
            values.put(Events.DESCRIPTION, notes);
            // The stored instant comes from the UTC parse. Only the time zone label is taken from
            // the device default.
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(Events.ALL_DAY, 0);
            values.put(Events.CALENDAR_ID, calendarId);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Create event - error parsing arguments", e);
            call.reject(e.getMessage());
            return;
        }

        try {
            Uri uri = cr.insert(Events.CONTENT_URI, values);
            // The provider returns the new row's URI with its numeric ID as the last segment. A
            // null URI from a failed insert throws here and is rejected by the general catch.
            long eventId = Long.parseLong(uri.getLastPathSegment());
            Log.d(LOG_TAG, "Create event - created event with ID " + eventId);
            JSObject result = new JSObject();
            result.put("id", eventId);
            call.resolve(result);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Create event - permission denied");
            call.reject(e.getMessage());
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Create event - Failed to create a calendar event");
            call.reject(ex.getMessage());
        }

    }

    @PluginMethod
    public void createEventInteractively(PluginCall call) {
        // Performs no permission check, because the user completes the insert in the calendar
        // app's editor.
        try {
            // Unlike createEvent, these times are not parsed from text. They pass straight through
            // as the begin and end extras, which the calendar app reads as epoch milliseconds.
            Long beginTime = call.getData().getLong("beginTime");
            Long endTime = call.getData().getLong("endTime");
            String title = call.getString("title");
            String notes = call.getString("notes");

            Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI).putExtra(Events.TITLE, title).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
            .putExtra(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID())
            .putExtra(Events.ALL_DAY, 0);

            if(notes != null){
                intent.putExtra(Events.DESCRIPTION, notes);
            }
            // The call resolves as soon as the editor is launched, so the caller learns nothing
            // about whether the user saved the event. If no activity handles the intent,
            // startActivity throws and the call is rejected below.
            getActivity().startActivity(intent);
            call.resolve();

        } catch (Exception e) {
            Log.e(LOG_TAG, "Create event interactively - Failed to create a calendar event interactively");
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void getCalendars(PluginCall call) {
        if (getPermissionState("calendar") != PermissionState.GRANTED) {
            requestPermissionForAlias("calendar", call, "getCalendarsCallback");
        } else {
            getCalendarsAfterPermissions(call);
        }
    }

    @PermissionCallback
    private void getCalendarsCallback(PluginCall call) {
        if (getPermissionState("calendar") == PermissionState.GRANTED) {
            getCalendarsAfterPermissions(call);
        } else {
            call.reject("getCalendars - Permission is required for calendar functionality");
        }
    }

    private void getCalendarsAfterPermissions(PluginCall call) {
        // execute runs the query off the calling thread, and the call is resolved or rejected from
        // inside the runnable.
        execute(new Runnable() {
            public void run() {
                try {
                    ContentResolver cr = getActivity().getContentResolver();
                    long calID;
                    String displayName;
                    String accountName;
                    String accountType;
                    String ownerAccount;

                    // Run query
                    Cursor cur = cr.query(Calendars.CONTENT_URI, EVENT_PROJECTION, Calendars.VISIBLE, null, null);
                    List<Calendar> calendars = new ArrayList<Calendar>();
                    // The selection is just the VISIBLE column, so only calendars with a nonzero
                    // visible flag come back. moveToFirst is false for an empty result, which
                    // leaves the list empty.
                    if (cur.moveToFirst()) {
                        do {
                            calID = cur.getLong(PROJECTION_ID_INDEX);
                            displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
                            accountName = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
                            accountType = cur.getString(PROJECTION_ACCOUNT_TYPE_INDEX);
                            ownerAccount = cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
                            Calendar calendar = new Calendar(calID, displayName, accountName, accountType, ownerAccount);
                            calendars.add(calendar);
                        } while (cur.moveToNext());
                    }
                    cur.close();

                    JSObject result = new JSObject();
                    Gson gson = new Gson();
                    // availableCalendars holds JSON text, not an array, so the web side must parse
                    // it. An empty list serialises to [].
                    String calendarsJson = gson.toJson(calendars);
                    result.put("availableCalendars", calendarsJson);
                    call.resolve(result);
                } catch (SecurityException e) {
                    Log.e(LOG_TAG, "getCalendars - Permission denied", e);
                    call.reject(e.getMessage());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "getCalendars - Failed with error", e);
                    call.reject(e.getMessage());
                }
            }
        });
    }
}
