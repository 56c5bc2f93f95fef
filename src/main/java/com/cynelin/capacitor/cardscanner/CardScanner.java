/*
 * Runs a Capacitor card-scanning plugin: `scan` starts `MainCameraActivity`, and its result either
 * resolves the call with a base64 JPEG or redirects to the photo gallery. The gallery path checks
 * storage or media permission according to the Android version and opens the picker. It copies the
 * picked image into the cache, offers that copy to an external editor through a FileProvider URI,
 * then decodes the edited or original image and resolves with a JPEG data URI plus logs. The saved
 * `PluginCall` in the bridge, the picked and edited URIs, the `isEdited` flag and the two log
 * collections are shared across these callbacks. The first pass through `processPickedImage` goes
 * to the editor, and only the pass after `processEditedImage` decodes.
 */
package com.cynelin.capacitor.cardscanner;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares three permission aliases. `photos` maps to the legacy external storage read/write pair,
 * and `media` maps to `READ_MEDIA_IMAGES` by string literal; the code below picks between those
 * two by SDK level.
 */
@CapacitorPlugin(
        name = "CardScanner",
        permissions = {
                @Permission(alias = CardScanner.CAMERA, strings = { Manifest.permission.CAMERA }),
                @Permission(alias = CardScanner.PHOTOS, strings = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }),
                @Permission(alias = CardScanner.MEDIA, strings = { "android.permission.READ_MEDIA_IMAGES" }),
        }
)
public class CardScanner extends Plugin {

    // Alias names that must match the `@Permission` annotation, since permission lookups and
    // requests go by these strings.
    public static final String CAMERA = "camera";
    public static final String PHOTOS = "photos";
    public static final String MEDIA = "media";
    // Used both as the default camera quality sent to `MainCameraActivity` and as the fixed JPEG
    // quality for gallery images.
    private static final int COMPRESSION_QUALITY = 70;
    private final String TAG = "capacitor-cardscanner";
    // Filled by `nativeLog` and sent to JS only on gallery results. The camera callback declares a
    // local string of the same name that shadows this field.
    private final JSONArray nativeLogsJson = new JSONArray();
    // Holds bitmap sizes and compressed size written by `addResultLogsToCameraMetadata` and
    // `bitmapToBase64Jpeg`; nothing in this class clears it, so keys from earlier picks remain.
    private final JSONObject metadataLogsJson = new JSONObject();
    // Content URI returned by the picker; `processEditedImage` falls back to it when editing is
    // cancelled.
    private Uri imagePickedContentUri;
    // The file the editor is asked to write the edited image to
    private Uri editedImageUri;
    public static final String CARDSCANNER_CANCELLED_BY_USER = "CARDSCANNER_CANCELLED_BY_USER";
    public static final String CARDSCANNER_BASE64_NULL = "CARDSCANNER_BASE64_NULL";
    // `false` makes the next `processPickedImage` callback send the image to the editor instead of
    // decoding it. `openPhotos` resets it, and `processEditedImage` sets it so that the re-entry
    // decodes.
    private Boolean isEdited = false;

    @PluginMethod
    public void scan(PluginCall call) {
        // Every scan starts with the camera; the gallery is reached only when the camera activity
        // asks for a redirect.
        loadCamera(call);
    }

    // Returns `true` only when the relevant alias is already granted. Otherwise it starts a
    // permission request and returns `false`, and `photosPermissionsCallback` resumes the flow.
    // Below API 33 (TIRAMISU) `PHOTOS` is checked; from 33 on, `MEDIA` is checked.
    private boolean checkPhotosPermissions(PluginCall call) {
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
            if (getPermissionState(PHOTOS) != PermissionState.GRANTED) {
                nativeLog("checkPhotosPermissions: will ask for photos permissions");
                requestPermissionForAlias(PHOTOS, call, "photosPermissionsCallback");
                return false;
            }
        } else {
            if (getPermissionState(MEDIA) != PermissionState.GRANTED) {
                nativeLog("checkPhotosPermissions: will ask for media permissions");
                requestPermissionForAlias(MEDIA, call, "photosPermissionsCallback");
                return false;
            }
        }

        return true;
    }

    @Override
    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        // From API 33, rewrites `PHOTOS` to `MEDIA` in the caller's array before delegating, so a
        // request for `["camera","photos"]` actually asks for `["camera","media"]`.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for(int i = 0; i < aliases.length; i++) {
                if(aliases[i].equals(PHOTOS)) {
                    aliases[i] = MEDIA;
                }
            }
        }
        super.requestPermissionForAliases(aliases, call, callbackName);
    }

    @PermissionCallback
    private void photosPermissionsCallback(PluginCall call) {
        // Reads the same alias that `checkPhotosPermissions` requested, so the grant decision
        // matches the SDK-level choice.
        PermissionState photosPermissionState;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            photosPermissionState = getPermissionState(PHOTOS);
        } else {
            photosPermissionState = getPermissionState(MEDIA);
        }

        if(photosPermissionState == PermissionState.GRANTED) {
            nativeLog("photosPermissionsCallback: photos permissions granted, will try to open photos again");
            // `openPhotos` re-runs the permission check, which now passes, and then launches the
            // picker.
            openPhotos(call);
        }else{
            nativeLog("photosPermissionsCallback: user denied photos permissions again, aborting");
            call.reject("ERROR_PHOTOS_PERMISSION_DENIED");
            bridge.releaseCall(call);
        }
    }

    @Override
    public Map<String, PermissionState> getPermissionStates() {
        Map<String, PermissionState> permissionStates = super.getPermissionStates();

        // Reports camera as granted when its alias is not declared, so JS does not see a
        // permission it cannot request.
        if (!isPermissionDeclared(CAMERA)) {
            permissionStates.put(CAMERA, PermissionState.GRANTED);
        }

        // From API 33, mirrors the media state under `photos` so callers that query `photos` see
        // the permission actually used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permissionStates.containsKey(MEDIA)) {
            permissionStates.put(PHOTOS, permissionStates.get(MEDIA));
        }

        return permissionStates;
    }

    private void loadCamera(PluginCall call) {
        // Saved so the activity callbacks can recover this call via `getSavedCall` after the
        // camera or gallery returns.
        bridge.saveCall(call);

        // An optional `quality` option overrides the default, for example `{quality: 90}` sends 90
        // to the camera activity.
        int compressionRate = call.getInt("quality", COMPRESSION_QUALITY);

        try {
            Intent newIntent = new Intent(getContext(), MainCameraActivity.class);
            newIntent.putExtra(MainCameraActivity.INTENT_COMPRESS_QUALITY, compressionRate);
            startActivityForResult(call, newIntent, "cameraActivityCallback");
        } catch (IllegalArgumentException ex) {
            call.reject(ex.toString());
            bridge.releaseCall(call);
        }
    }

    private void openPhotos(PluginCall call) {
        // Resets the flag so a fresh pick is routed to the editor first.
        isEdited = false;
        if (checkPhotosPermissions(call)) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.setType("image/*");

            try {
                startActivityForResult(call, intent, "processPickedImage");
            } catch (ActivityNotFoundException ex) {
                call.reject("ERROR_PHOTOS_COULD_NOT_OPEN_PICKER");
                bridge.releaseCall(call);
            }
        }
    }

    @ActivityCallback
    protected void cameraActivityCallback(PluginCall call, ActivityResult activityResult) {
        PluginCall originalCall = bridge.getSavedCall(call.getCallbackId());

        // Checks run in a fixed order: cancel, missing data, permission error, bitmap error,
        // gallery redirect, then the image itself.
        if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
            call.reject(CARDSCANNER_CANCELLED_BY_USER);
            bridge.releaseCall(originalCall);
            return;
        }

        Intent data = activityResult.getData();
        if (data == null) {
            originalCall.reject(CARDSCANNER_CANCELLED_BY_USER);
            bridge.releaseCall(originalCall);
            return;
        }

        Bundle bundle = data.getExtras();

        // The camera activity can ask to switch to the gallery; the original saved call is reused,
        // so its result later resolves this same JS call.
        boolean goToPhotos = bundle.getBoolean(MainCameraActivity.INTENT_REDIRECT_TO_PHOTO_PICKER, false);

        String cameraPermissionErrorMsg = bundle.getString(MainCameraActivity.INTENT_PERMISSION_ERROR, "");

        String cameraBitmapErrorMsg = bundle.getString(MainCameraActivity.INTENT_BITMAP_ERROR, "");

        String lastMetadataLogsJson = bundle.getString(MainCameraActivity.INTENT_CAMERA_METADATA_LOGS, "");

        String nativeLogsJson = bundle.getString(MainCameraActivity.INTENT_NATIVE_LOGS, "");

        JSObject cameraLogs = new JSObject();
        cameraLogs.put("cameraMetadataLogsJson", lastMetadataLogsJson);
        cameraLogs.put("nativeLogsJson", nativeLogsJson);

        // A permission error wins over a bitmap error, and both win over the redirect; each
        // rejection carries the camera's logs for diagnosis.
        if(cameraPermissionErrorMsg.length() > 0) {
            originalCall.reject(cameraPermissionErrorMsg, cameraLogs);
            bridge.releaseCall(originalCall);
            return;
        } else if(cameraBitmapErrorMsg.length() > 0) {
            originalCall.reject(cameraBitmapErrorMsg, cameraLogs);
            bridge.releaseCall(originalCall);
            return;
        }

        if(goToPhotos) {
            openPhotos(originalCall);
            return;
        }

        String base64Bitmap = bundle.getString(MainCameraActivity.INTENT_SCANNED_IMAGE_BASE64_RESULT, "");

        try {
            // Drops the large extras once their values are held locally; any failure here is
            // ignored because the result no longer depends on the bundle.
            bundle.clear();
            data.removeExtra(MainCameraActivity.INTENT_SCANNED_IMAGE_BASE64_RESULT);
            data.removeExtra(MainCameraActivity.INTENT_CAMERA_METADATA_LOGS);
        } catch (Exception ignored) {}

        // A missing or empty image string is rejected with `CARDSCANNER_BASE64_NULL` rather than
        // resolving an empty result.
        if (base64Bitmap == null || base64Bitmap.isEmpty()) {
            originalCall.reject(CARDSCANNER_BASE64_NULL);
            bridge.releaseCall(originalCall);
            return;
        }
        // On success the resolved object has three keys: both log strings from the activity plus
        // the image under `scannedJpegInBase64Representation`.
        cameraLogs.put("scannedJpegInBase64Representation", base64Bitmap);
        originalCall.resolve(cameraLogs);
        bridge.releaseCall(originalCall);
    }

    @ActivityCallback
    public void processPickedImage(PluginCall call, ActivityResult activityResult) {
        PluginCall originalCall = bridge.getSavedCall(call.getCallbackId());

        Intent data = activityResult.getData();
        if(data == null) {
            call.reject("ERROR_PHOTOS_PICKER_DID_NOT_RETURN_PHOTO");
            bridge.releaseCall(originalCall);
            return;
        }

        imagePickedContentUri = data.getData();

        String type = getContext().getContentResolver().getType(imagePickedContentUri);
        // A substring test on the MIME type: "image/jpeg" passes, "image/png" fails. Because it is
        // checked after decoding, an undecodable file reports the bitmap error first.
        boolean isTypeSupported = type != null && (type.contains("jpg") || type.contains("jpeg"));

        try (InputStream imageStream = getContext().getContentResolver().openInputStream(imagePickedContentUri)) {

            if(!isEdited) {
                // `editImage` copies and closes this stream; returning here leaves the saved call
                // open for the editor's callback.
                editImage(call, imagePickedContentUri, imageStream);
                return;
            }

            Bitmap galleryBitmap = BitmapFactory.decodeStream(imageStream);

            if (galleryBitmap == null) {
                call.reject("ERROR_PHOTOS_CANNOT_PROCESS_IMAGE_BITMAP");
                bridge.releaseCall(originalCall);
                return;
            }

            if(!isTypeSupported) {
                call.reject("ERROR_PHOTOS_UNSUPPORTED_FILE_FORMAT");
                bridge.releaseCall(originalCall);
                return;
            }

            addResultLogsToCameraMetadata(galleryBitmap, "galleryBitmap");

            String base64Jpeg = bitmapToBase64Jpeg(galleryBitmap);

            JSObject cameraLogs = new JSObject();
            cameraLogs.put("scannedJpegInBase64Representation", base64Jpeg);
            // Unlike the camera path, the logs are passed as JSON objects rather than strings.
            cameraLogs.put("cameraMetadataLogsJson", metadataLogsJson);
            cameraLogs.put("nativeLogsJson", nativeLogsJson);
            originalCall.resolve(cameraLogs);
            bridge.releaseCall(originalCall);

        } catch (OutOfMemoryError ex) {
            call.reject("ERROR_PHOTOS_OUT_OF_MEMORY");
            bridge.releaseCall(originalCall);
        } catch (FileNotFoundException ex) {
            call.reject("ERROR_PHOTOS_IMAGE_NOT_FOUND_IN_PATH", ex);
            bridge.releaseCall(originalCall);
        } catch(Exception ex) {
            call.reject("ERROR_GENERIC_EXCEPTION", ex);
            bridge.releaseCall(originalCall);
        }
    }

    // Decodes a URI directly without offering the editor. It is used after a cancelled edit, when
    // the editor returns no URI, and when no editor is available. The stream is closed in
    // `finally` because the early returns skip the normal path.
    private void processPickedImage(Uri imagePickedContentUri, PluginCall call) {
        PluginCall originalCall = bridge.getSavedCall(call.getCallbackId());

        this.imagePickedContentUri = imagePickedContentUri;

        String type = getContext().getContentResolver().getType(imagePickedContentUri);
        boolean isTypeSupported = type != null && (type.contains("jpg") || type.contains("jpeg"));

        InputStream imageStream = null;

        try {
            imageStream = getContext().getContentResolver().openInputStream(imagePickedContentUri);

            Bitmap galleryBitmap = BitmapFactory.decodeStream(imageStream);

            if (galleryBitmap == null) {
                call.reject("ERROR_PHOTOS_CANNOT_PROCESS_IMAGE_BITMAP");
                bridge.releaseCall(originalCall);
                return;
            }

            if(!isTypeSupported) {
                call.reject("ERROR_PHOTOS_UNSUPPORTED_FILE_FORMAT");
                bridge.releaseCall(originalCall);
                return;
            }

            addResultLogsToCameraMetadata(galleryBitmap, "galleryBitmap");

            String base64Jpeg = bitmapToBase64Jpeg(galleryBitmap);

            JSObject cameraLogs = new JSObject();
            cameraLogs.put("scannedJpegInBase64Representation", base64Jpeg);
            cameraLogs.put("cameraMetadataLogsJson", metadataLogsJson);
            cameraLogs.put("nativeLogsJson", nativeLogsJson);
            originalCall.resolve(cameraLogs);
            bridge.releaseCall(originalCall);

        } catch (OutOfMemoryError ex) {
            call.reject("ERROR_PHOTOS_OUT_OF_MEMORY");
            bridge.releaseCall(originalCall);
        } catch (FileNotFoundException ex) {
            call.reject("ERROR_PHOTOS_IMAGE_NOT_FOUND_IN_PATH", ex);
            bridge.releaseCall(originalCall);
        } catch(Exception ex) {
            call.reject("ERROR_GENERIC_EXCEPTION", ex);
            bridge.releaseCall(originalCall);
        } finally {
            if(imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                    Log.e("processPickedImage", e.toString());
                }
            }
        }
    }

    // Compresses at quality 70 and records the compressed size in whole KB by integer division;
    // for example, 150,000 bytes gives 146.
    private String bitmapToBase64Jpeg(Bitmap galleryBitmap) {
        nativeLog("bitmapToBase64Jpeg: will compress bitmap with quality: " + COMPRESSION_QUALITY);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        galleryBitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, byteArrayOutputStream);

        try {
            metadataLogsJson.put("compressedJpegSizeInKb", byteArrayOutputStream.size() / 1024);
        } catch (JSONException e) {
            nativeLog("bitmapToBase64Jpeg: could not fill in metadataLogsJson");
        }

        byte[] jpegBytes = byteArrayOutputStream.toByteArray();
        // `Base64.DEFAULT` wraps output with line breaks, so the data URI contains newlines.
        return "data:image/jpeg;base64," + Base64.encodeToString(jpegBytes, Base64.DEFAULT);
    }

    // Writes keys prefixed with `bitmapName`, for example `galleryBitmapHeight`. The size is the
    // in-memory byte count divided by 1024, so a 1000×1000 ARGB_8888 bitmap (4,000,000 bytes)
    // gives 3906. The compression key literally ends with a colon.
    private void addResultLogsToCameraMetadata(Bitmap galleryBitmap, String bitmapName) {
        try {
            metadataLogsJson.put(bitmapName + "Height", galleryBitmap.getHeight());
            metadataLogsJson.put(bitmapName + "Width", galleryBitmap.getWidth());
            metadataLogsJson.put(bitmapName + "SizeInKb", galleryBitmap.getByteCount() / 1024);
            metadataLogsJson.put(bitmapName + "CompressionRate:", COMPRESSION_QUALITY);
        } catch (JSONException e) {
            Log.e("addResultLogsToMetadata", "Failed to construct a metadata Logs Json");
        }
    }

    private void nativeLog(String msg) {
        // Each message goes both to logcat and into the array returned to JS.
        Log.d(TAG, msg);

        nativeLogsJson.put(msg);
    }

    //region EditImages
    //----------------------------------------------------------------
    //- Edit Images
    //----------------------------------------------------------------

    @ActivityCallback
    private void processEditedImage(PluginCall call, ActivityResult result)
    {
        // prevent loop when user only cancels result
        isEdited = true;
        // A cancelled edit decodes the originally picked image rather than rejecting.
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            nativeLog("processEditedImage: user canceled editing image picked from gallery, will attempt to use original picture");
            if (imagePickedContentUri != null) {
                processPickedImage(imagePickedContentUri, call);
            }
        } else if (result.getData() == null || result.getData().getData() == null) {
            // Some editors finish without a result URI and have written to `EXTRA_OUTPUT`, so the
            // FileProvider URI stored by `createEditIntent` is decoded instead.
            nativeLog("processEditedImage: editor returned no uri, will use the file it was asked to write");
            processPickedImage(editedImageUri, call);
        } else {
            nativeLog("processEditedImage: got edited image, will use that");
            // Re-enters the activity-callback overload, which now decodes because `isEdited` is
            // `true`.
            processPickedImage(call, result);
        }
    }

    private void editImage(PluginCall call, Uri originalUri, InputStream imageStream) {
        try {
            // If copying fails, this is `null`; `createEditIntent` then throws inside its own try
            // and returns `null`, so the flow falls back to decoding the original.
            Uri tempUri = getTempImage(originalUri, imageStream);
            Intent editIntent = createEditIntent(tempUri);
            if (editIntent != null) {
                startActivityForResult(call, editIntent, "processEditedImage");
            } else {
                processPickedImage(originalUri, call);
            }
        } catch (Exception ex) {
            // Rejects with an empty message and the exception.
            call.reject("", ex);
            bridge.releaseCall(call);
        }
    }

    private Intent createEditIntent(Uri inputUri) {
        try {
            File input = new File(inputUri.getPath());
            // The editor needs a content URI, not a file path. `getUriForFile` throws if the
            // authority or cache path isn't configured for the provider, and the catch below then
            // returns `null`.
            Uri outputUri = FileProvider.getUriForFile(this.getActivity(), getContext().getPackageName() + ".cardscanner.fileprovider", input);
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setDataAndType(outputUri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The same URI is both input and output, so the editor overwrites the cache copy in
            // place.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            // Stored before resolving activities so `processEditedImage` can fall back to it when
            // the editor returns no data.
            editedImageUri = outputUri;
            List<ResolveInfo> resolvedIntentActivities = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Grants read/write explicitly to every package that can handle the intent, in
            // addition to the flags set on the intent itself.
            for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                String packageName = resolvedIntentInfo.activityInfo.packageName;
                getContext().grantUriPermission(packageName, outputUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // With no capable editor the caller decodes the original image instead.
            if (resolvedIntentActivities == null || resolvedIntentActivities.size() == 0) {
                nativeLog("createEditIntent: did not find any programs capable of editing images, will try to use original");
                return null;
            }
            return intent;
        } catch (Exception ex) {
            nativeLog("createEditIntent: encountered an error while creating an edit intent: " + ex.toString());
            return null;
        }
    }

    private Uri getTempImage(Uri originalUri, InputStream inputStream) {
        try {
            return saveImage(originalUri, inputStream);
        } catch (IOException ex) {
            nativeLog(MessageFormat.format("getTempImage: encountered an error while trying to create a temporary image to save, originalURI: {0}", originalUri));
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("getTempImage", e.toString());
                }
            }
        }

        return null;
    }

    private Uri saveImage(Uri inputUri, InputStream inputStream) throws IOException {
        File photoFile = getTempFile(inputUri);

        try {
            writePhoto(photoFile, inputStream);
        } catch(FileNotFoundException ex) {
            // `FileOutputStream` throws `FileNotFoundException` at open, before any bytes are
            // read, so retrying with a freshly computed name can still copy the whole stream.
            // Non-JPEG names get a new timestamp on retry.
            photoFile = getTempFile(inputUri);
            writePhoto(photoFile, inputStream);
        }

        return Uri.fromFile(photoFile);
    }

    private void writePhoto(File photoFile, InputStream inputStream) throws IOException {
        // Copies in 1 KB chunks until `read` returns -1; only the output is closed here, and the
        // input stays open for the caller.
        try (FileOutputStream fos = new FileOutputStream(photoFile)) {
            byte[] buffer = new byte[1024];

            int bytesRead;

            while((bytesRead = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
        }
    }

    private File getTempFile(Uri uri) {
        String imageFileName;
        // The URI is decoded first so encoded separators in the last segment are resolved before
        // taking the file name.
        Uri decoded = Uri.parse(Uri.decode(uri.toString()));
        String displayName = new File(decoded.getLastPathSegment()).getName();

        // Prevent duplicate file names by adding file creation unix time to file.extension
        if(displayName.contains(".jpg") || displayName.contains(".jpeg")) {
            // A name already containing `.jpg` or `.jpeg` is reused as is, so picking `photo.jpg`
            // twice overwrites the same cache file.
            imageFileName = displayName;
        } else {
            // Other names get a millisecond timestamp and a `.jpeg` extension, for example `42`
            // becomes `42.<millis>.jpeg`.
            imageFileName = displayName + "." + new Date().getTime() + ".jpeg";
        }

        // Copies go to app-private cache, which is the location exposed through the FileProvider
        // above.
        File cacheDir = getContext().getCacheDir();

        return new File(cacheDir, imageFileName);
    }

    //----------------------------------------------------------------
    //endregion
}
