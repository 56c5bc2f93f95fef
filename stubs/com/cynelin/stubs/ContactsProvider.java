// Stand-in for the device's Contacts provider (ContactsContract), which Robolectric lacks: it keeps
// contacts, raw contacts and data rows in SQLite and serves what ContactHelper uses. One raw contact
// per contact; the display name comes from the structured name. The start registers it for
// ContactsContract.AUTHORITY, as the device provides it.
package com.cynelin.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.DisplayNameSources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                        + " display_name TEXT, display_name_source INTEGER DEFAULT 0, contact_last_updated_timestamp INTEGER)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, sourceid TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                        + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data1, data2, data3, data4,"
                        + " data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15 BLOB)");
                // What a Data row carries of its contact and raw contact.
                db.execSQL("CREATE VIEW data_view AS SELECT data.*, raw_contacts.contact_id, raw_contacts.sourceid,"
                        + " raw_contacts.account_name, raw_contacts.account_type, contacts.lookup, contacts.display_name,"
                        + " contacts.display_name_source, contacts.contact_last_updated_timestamp, NULL AS group_sourceid"
                        + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                        + " JOIN contacts ON raw_contacts.contact_id = contacts._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> path = uri.getPathSegments();
        switch (path.get(0)) {
            case "raw_contacts":
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case "data":
                return db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
            case "contacts":
                // contacts/<id>/photo: the contact's photo row
                if (path.size() == 3 && path.get(2).equals("photo")) {
                    return db.query("data_view", projection, "contact_id = ? AND mimetype = ? AND data15 IS NOT NULL",
                            new String[]{path.get(1), Photo.CONTENT_ITEM_TYPE}, null, null, null);
                }
                break;
            default:
                break;
        }
        // Only raw_contacts, data and a contact's photo can be queried here, and any other URI
        // throws, including the contacts table itself. The device's Contacts provider serves those
        // other URIs.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (uri.getPathSegments().get(0)) {
            case "raw_contacts": {
                ContentValues contact = new ContentValues();
                contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
                long contactId = db.insertOrThrow("contacts", null, contact);
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", contactId);
                long rawId = db.insertOrThrow("raw_contacts", null, raw);
                contact.put("lookup", "0r" + rawId);
                db.update("contacts", contact, "_id = ?", new String[]{String.valueOf(contactId)});
                return ContentUris.withAppendedId(uri, rawId);
            }
            case "data": {
                long id = db.insertOrThrow("data", null, values);
                refreshContacts(db, "raw_contact_id = ?", new String[]{values.getAsString("raw_contact_id")});
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only data rows can be updated here, while the device's provider also updates raw
        // contacts and contacts.
        if (!uri.getPathSegments().get(0).equals("data")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String rows = dataRows(selection);
        List<String> rawIds = rawIdsOf(db, rows, selectionArgs);
        int count = db.update("data", values, rows, selectionArgs);
        refreshRawContacts(db, rawIds);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("data")) {
            String rows = dataRows(selection);
            List<String> rawIds = rawIdsOf(db, rows, selectionArgs);
            int count = db.delete("data", rows, selectionArgs);
            refreshRawContacts(db, rawIds);
            return count;
        }
        // Removes the contact's rows outright. The device's provider instead flags the raw
        // contacts as deleted for their sync adapter to remove, unless the caller is a sync
        // adapter.
        if (path.size() >= 3 && path.get(0).equals("contacts") && path.get(1).equals("lookup")) {
            // contacts/lookup/<key>: the contact with its raw contacts and their data
            String[] key = {path.get(2)};
            String contacts = "SELECT _id FROM contacts WHERE lookup = ?";
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN (" + contacts + "))", key);
            db.delete("raw_contacts", "contact_id IN (" + contacts + ")", key);
            return db.delete("contacts", "lookup = ?", key);
        }
        // Deleting a raw contact directly throws here, unlike on a device.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** A selection over Data rows, whose columns include the contact's, as a where clause on the data table. */
    private static String dataRows(String selection) {
        return "_id IN (SELECT _id FROM data_view" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")";
    }

    private static List<String> rawIdsOf(SQLiteDatabase db, String rows, String[] selectionArgs) {
        List<String> rawIds = new ArrayList<>();
        try (Cursor cursor = db.query(true, "data", new String[]{"raw_contact_id"}, rows, selectionArgs, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rawIds.add(cursor.getString(0));
            }
        }
        return rawIds;
    }

    private static void refreshRawContacts(SQLiteDatabase db, List<String> rawIds) {
        for (String rawId : rawIds) {
            refreshContacts(db, "raw_contact_id = ?", new String[]{rawId});
        }
    }

    /**
     * Sets the display name of the contacts of the matching data rows from their structured name
     * (its display name, else prefix, given, middle and family name, then ", suffix"), and stamps
     * them as updated now.
     */
    private static void refreshContacts(SQLiteDatabase db, String selection, String[] selectionArgs) {
        List<String> contactIds = new ArrayList<>();
        try (Cursor cursor = db.query(true, "raw_contacts", new String[]{"contact_id"},
                "_id IN (SELECT raw_contact_id FROM data WHERE " + selection + ")", selectionArgs, null, null, null, null)) {
            while (cursor.moveToNext()) {
                contactIds.add(cursor.getString(0));
            }
        }
        for (String contactId : contactIds) {
            String name = null;
            try (Cursor cursor = db.query("data_view", new String[]{"data1", "data4", "data2", "data5", "data3", "data6"},
                    "contact_id = ? AND mimetype = ?", new String[]{contactId, StructuredName.CONTENT_ITEM_TYPE}, null, null, "_id")) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    if (TextUtils.isEmpty(name)) {
                        List<String> parts = new ArrayList<>();
                        for (int i = 1; i <= 4; i++) {
                            if (!TextUtils.isEmpty(cursor.getString(i))) {
                                parts.add(cursor.getString(i));
                            }
                        }
                        name = TextUtils.join(" ", parts) + (TextUtils.isEmpty(cursor.getString(5)) ? "" : ", " + cursor.getString(5));
                    }
                }
            }
            ContentValues contact = new ContentValues();
            contact.put("display_name", TextUtils.isEmpty(name) ? null : name);
            // Only a structured name counts here. Where the device's provider falls back to a
            // nickname, organization, phone or email for the display name, this stub leaves the
            // name null.
            contact.put("display_name_source", TextUtils.isEmpty(name) ? DisplayNameSources.UNDEFINED : DisplayNameSources.STRUCTURED_NAME);
            contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
            db.update("contacts", contact, "_id = ?", new String[]{contactId});
        }
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, where the device's provider answers with the contact, raw contact or
        // data MIME type.
        return null;
    }
}
