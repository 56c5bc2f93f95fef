/*
 * Tests the CardScanner plugin through a launched app host. scan starts the camera screen, and its
 * cancel, capture, permission answers and photos redirect come back to the pending call, which
 * answers later through drain as JSON with success and data or error. The photos path asks for the
 * photos permission, opens the picker, and can pass a picked JPEG through an installed editor
 * first. Images return as base64 JPEG data URLs, checked by their first bytes or by decoding them.
 */
package com.cynelin.capacitor.cardscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.ViewGroup;

import com.cynelin.android.AppHost;
import com.cynelin.android.Gallery;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CardScannerTest {
    /**
     * The picture the gallery offers in the picker tests; its file name reappears in the editor's
     * cache path.
     */
    private static final Uri PICTURE = Uri.parse("content://gallery/card.jpg");
    private AppHost host;

    @Before
    public void launch() throws Exception {
        host = AppHost.launch(null);
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static String error(JSONObject answer) throws Exception {
        // The answer text is the failure message, so an unexpected success shows what came back.
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private static void assertJpeg(JSONObject answer) throws Exception {
        String jpeg = answer.getJSONObject("data").getString("scannedJpegInBase64Representation");
        assertTrue(jpeg.startsWith("data:image/jpeg;base64,"));
        byte[] bytes = Base64.decode(jpeg.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        // A JPEG starts with the bytes FF D8, so these two check the encoding without decoding the
        // image.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }

    @Test
    public void scanOpensTheCameraScreenWhoseCancelRejects() throws Exception {
        grant(Manifest.permission.CAMERA);
        // With camera permission, scan answers nothing at once (null); the answer comes through
        // drain when the camera screen finishes.
        assertNull(host.call("CardScanner", "scan", new JSONObject().put("quality", 60)));

        assertTrue(host.openCameraScreen());
        host.tapOnCameraScreen(R.id.button_cancel);

        assertEquals("CARDSCANNER_CANCELLED_BY_USER", error(host.drain().get(0)));
    }

    @Test
    public void deniedCameraPermissionRejectsOnceThenPermanentlyWithTheLogs() throws Exception {
        host.call("CardScanner", "scan", null);
        // Without camera permission the camera screen does not open at once; the permission is
        // asked for first.
        assertFalse(host.openCameraScreen());
        // The first refusal rejects as denied once, with the native logs under error.data.
        host.answerPermissions(false);
        JSONObject once = host.drain().get(0);
        assertEquals("CAMERA_PERMISSION_DENIED_ONCE", error(once));
        assertTrue(once.getJSONObject("error").getJSONObject("data").has("nativeLogsJson"));

        host.call("CardScanner", "scan", null);
        host.openCameraScreen();
        // A second refusal rejects as denied permanently.
        host.answerPermissions(false);
        assertEquals("CAMERA_PERMISSION_DENIED_PERMANENTLY", error(host.drain().get(0)));

        // an interrupted request answers with no results
        host.call("CardScanner", "scan", null);
        host.openCameraScreen();
        // Empty permission and result arrays model an interrupted request; the screen's result
        // intent carries the permanent-denial error.
        host.cameraScreen().onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals("CAMERA_PERMISSION_DENIED_PERMANENTLY",
                shadowOf(host.cameraScreen()).getResultIntent().getStringExtra(MainCameraActivity.INTENT_PERMISSION_ERROR));
    }

    @Test
    public void cameraScreenLeftAndReturnedToKeepsOneViewfinder() throws Exception {
        grant(Manifest.permission.CAMERA);
        host.call("CardScanner", "scan", null);
        assertTrue(host.openCameraScreen());
        // Leaving and coming back must not add a second viewfinder; children of the camera view
        // are counted by class simple name.
        assertTrue(host.leaveAndReturnToCameraScreen());

        ViewGroup camera = host.cameraScreen().findViewById(R.id.camera);
        int viewfinders = 0;
        for (int i = 0; i < camera.getChildCount(); i++) {
            viewfinders += camera.getChildAt(i).getClass().getSimpleName().equals("ViewFinderRectangle") ? 1 : 0;
        }
        assertEquals(1, viewfinders);
    }

    @Test
    public void capturedBitmapIsCroppedToTheViewfinderAndEncodedAsJpeg() throws Exception {
        grant(Manifest.permission.CAMERA);
        Intent request = new Intent(RuntimeEnvironment.getApplication(), MainCameraActivity.class)
                .putExtra(MainCameraActivity.INTENT_COMPRESS_QUALITY, 60);
        ActivityController<MainCameraActivity> screen = Robolectric.buildActivity(MainCameraActivity.class, request).setup();

        // A 1000 x 600 bitmap goes straight to the capture callback, with no camera involved.
        screen.get().new OnBitmapReady().onBitmapReady(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888));

        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        Intent result = shadowOf(screen.get()).getResultIntent();
        // The metadata logs are JSON text in the result intent; with 70 px off each side of 1000,
        // the width is 860.
        JSONObject metadata = new JSONObject(result.getStringExtra(MainCameraActivity.INTENT_CAMERA_METADATA_LOGS));
        // 7% padding each side, then a 1.75 : 1 box around the middle
        assertEquals(860, metadata.getInt("croppedBitmapWidth"));
        assertEquals(490, metadata.getInt("croppedBitmapHeight"));
        String jpeg = result.getStringExtra(MainCameraActivity.INTENT_SCANNED_IMAGE_BASE64_RESULT);
        byte[] bytes = Base64.decode(jpeg.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The decoded JPEG has the reported crop size, so the crop is what gets encoded.
        assertEquals(860, decoded.getWidth());
        assertEquals(490, decoded.getHeight());
    }

    @Test
    public void photosButtonLeadsToTheGalleryWhosePickedJpegResolves() throws Exception {
        grant(Manifest.permission.CAMERA);
        host.call("CardScanner", "scan", null);
        assertTrue(host.openCameraScreen());
        host.tapOnCameraScreen(R.id.button_photos);
        // The drains clear anything queued between the button, the permission answer and the
        // picker, so only the picked image's answer remains.
        host.drain();
        host.answerPermissions(true);
        host.drain();
        assertEquals(Intent.ACTION_PICK, startedForResult().getAction());

        Gallery.offer(PICTURE, "image/jpeg");
        // The picked picture is offered as a JPEG, so the call resolves with it.
        host.answerActivity(Activity.RESULT_OK, new Intent().setData(PICTURE));

        assertJpeg(host.drain().get(0));
    }

    /** The newest activity that the app started for a result. */
    private Intent startedForResult() {
        // Peeking does not consume the recorded start, so the same intent can be read again.
        return shadowOf(host.activity).peekNextStartedActivityForResult().intent;
    }

    /** Scans, and answers the camera screen with its "photos" redirect and the picker with data. */
    private JSONObject pick(Intent picked) throws Exception {
        host.call("CardScanner", "scan", null);
        // The camera screen's result asks for the photo picker; the caller has granted the photos
        // permission, so the picker starts and picked answers it.
        host.answerActivity(Activity.RESULT_OK, new Intent().putExtra(MainCameraActivity.INTENT_REDIRECT_TO_PHOTO_PICKER, true));
        host.drain();
        host.answerActivity(Activity.RESULT_OK, picked);
        // The first queued answer, or null while the call is still pending, as when an editor was
        // started.
        return host.drain().stream().findFirst().orElse(null);
    }

    @Test
    public void pickedJpegGoesThroughAnInstalledEditorFirst() throws Exception {
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        // With an editor installed, a picked JPEG is copied to the cache and opened for editing
        // through the app's file provider, so the call stays pending.
        Gallery.installEditor();
        Gallery.offer(PICTURE, "image/jpeg");

        assertNull(pick(new Intent().setData(PICTURE)));
        Intent edit = startedForResult();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The cached copy keeps the picked file's name and is not empty.
        assertEquals("content://com.cynelin.android.cardscanner.fileprovider/cardscanner_cache/card.jpg", edit.getDataString());
        assertTrue(RuntimeEnvironment.getApplication().getCacheDir().toPath().resolve("card.jpg").toFile().length() > 0);

        Gallery.offer(Uri.parse("content://gallery/edited.jpg"), "image/jpeg");
        host.answerActivity(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/edited.jpg")));
        // The picture the editor returns resolves the call.
        assertJpeg(host.drain().get(0));

        // an editor that only writes the file it was given answers without data
        assertNull(pick(new Intent().setData(PICTURE)));
        // A null result intent still resolves with a JPEG.
        host.answerActivity(Activity.RESULT_OK, null);
        assertJpeg(host.drain().get(0));
    }

    @Test
    public void galleryErrorsReject() throws Exception {
        host.call("CardScanner", "scan", null);
        host.answerActivity(Activity.RESULT_OK, new Intent().putExtra(MainCameraActivity.INTENT_REDIRECT_TO_PHOTO_PICKER, true));
        host.drain();
        // Refusing the photos permission after the redirect rejects the call.
        host.answerPermissions(false);
        assertEquals("ERROR_PHOTOS_PERMISSION_DENIED", error(host.drain().get(0)));

        grant(Manifest.permission.READ_MEDIA_IMAGES);
        Uri png = Uri.parse("content://gallery/card.png");
        Gallery.offer(png, "image/png");
        // A PNG rejects as unsupported, and a picker answer with no intent as no photo returned.
        assertEquals("ERROR_PHOTOS_UNSUPPORTED_FILE_FORMAT", error(pick(new Intent().setData(png))));
        assertEquals("ERROR_PHOTOS_PICKER_DID_NOT_RETURN_PHOTO", error(pick(null)));
    }
}
