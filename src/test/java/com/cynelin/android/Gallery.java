/*
 * Serves pictures to the app through a content provider under the authority "gallery". offer
 * renders a plain bitmap to a temporary file and records the file and its MIME type in two static
 * maps keyed by the URI string, which getType and openFile read. register empties both maps, so it
 * must run before any offer. installEditor adds an activity to the package manager that matches
 * edit intents on images. Query, insert, delete and update change and return nothing.
 */
package com.cynelin.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The device's gallery app, which offers pictures at content URIs, and a photo editor app. */
public class Gallery extends ContentProvider {
    public static final String AUTHORITY = "gallery";
    /**
     * Static so that the static offer and the provider instance Robolectric creates share the same
     * entries.
     */
    private static final Map<String, String> types = new HashMap<>();
    private static final Map<String, File> files = new HashMap<>();

    public static void register() {
        types.clear();
        files.clear();
        Robolectric.setupContentProvider(Gallery.class, AUTHORITY);
    }

    /** A card-sized picture at uri (content://gallery/NAME), encoded as its MIME type says. */
    public static void offer(Uri uri, String type) throws IOException {
        // A 600 by 360 picture filled with one light colour.
        Bitmap picture = Bitmap.createBitmap(600, 360, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(240, 240, 230));
        File file = File.createTempFile("gallery", null);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only "image/png" gives PNG and every other type gives JPEG at quality 90; PNG
            // ignores the quality.
            picture.compress(type.equals("image/png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        types.put(uri.toString(), type);
        files.put(uri.toString(), file);
    }

    /** A photo editor app is installed: it handles ACTION_EDIT on images. */
    public static void installEditor() throws IntentFilter.MalformedMimeTypeException {
        ComponentName editor = new ComponentName("com.example.editor", "com.example.editor.EditActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        var packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(editor);
        packageManager.addIntentFilterForActivity(editor, filter);
    }

    @Override
    public String getType(Uri uri) {
        // Null for a URI that was never offered.
        return types.get(uri.toString());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(uri.toString());
        if (file == null) {
            // A URI that was never offered fails as a missing file.
            throw new FileNotFoundException(uri.toString());
        }
        // Opened read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives no cursor, so the provider exposes no queryable columns.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
