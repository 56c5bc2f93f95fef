package com.cynelin.cardscanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.cynelin.capacitor.cardscanner.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Hdr;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.controls.WhiteBalance;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the camera preview with a viewfinder overlay and takes one preview snapshot. It crops the
 * snapshot to the viewfinder and returns it as a base64 JPEG with JSON logs in the result intent.
 */
public class MainCameraActivity extends AppCompatActivity {

    private String TAG = "capacitor-cardscanner";
    //The resulting image and logs will be pushed back with these extras
    public static final String INTENT_SCANNED_IMAGE_BASE64_RESULT = "base64_jpeg_representation";
    public static final String INTENT_CAMERA_METADATA_LOGS = "camera_metadata_logs";
    public static final String INTENT_PERMISSION_ERROR = "camera_permission_error";
    public static final String INTENT_NATIVE_LOGS = "camera_native_logs";

    /**
     * Filled by nativeLog for the whole activity and returned as a JSON string.
     */
    private JSONArray nativeLogsJson = new JSONArray();
    private JSONObject cameraMetadataLogs = new JSONObject();

    public static final String INTENT_COMPRESS_QUALITY = "default_compress_quality";
    /**
     * Replaced in onCreate by the intent extra, which also defaults to 70.
     */
    private int compressQuality = 70; //default

    //Permission errors return back to the browser as simple strings
    public static final String ERROR_CAMERA_PERMISSION_DENIED_ONCE = "CAMERA_PERMISSION_DENIED_ONCE";
    public static final String ERROR_CAMERA_PERMISSION_DENIED_PERMANENTLY = "CAMERA_PERMISSION_DENIED_PERMANENTLY";

    //Viewfinder rectangle shown on screen, set in mountViewFinder
    private Rect cropRectangleDisplayOnly;
    //Added once; a reopened camera keeps it
    private ViewFinderRectangle viewFinderRectangle;
    /**
     * Percent of the width left empty on each side. Example: width 1080 gives 1080*7/100 = 75 px.
     */
    private final int VIEWFINDER_LEFT_RIGHT_PADDING_PERCENTAGE = 7; // how much space there is from the left and right border?
    /**
     * Width divided by height of the viewfinder.
     */
    private static final double VIEWFINDER_DEFAULT_RATIO = 1.75; // what is the ratio of the viewfinder that we want to scan

    /**
     * Corner arm length and stroke width, in pixels.
     */
    private static final int VIEWFINDER_CORNER_LENGTH = 100;
    private static final int VIEWFINDER_CORNER_WIDTH = 10;

    private static final int VIEWFINDER_CROPPED_JPEG_QUALITY = 70;

    //Must stop button from taking many consecutive pics
    private boolean alreadyTookPicture = false;

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] results
    ) {
        // Only the first result is read, so the request must ask for the camera permission alone.
        // When it is granted nothing happens here and the preview carries on. An interrupted
        // request has no results and counts as denied.
        if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
            // Rationale is shown after a plain denial and not after "don't ask again", which tells
            // the two errors apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                endActivityAndReturnError(ERROR_CAMERA_PERMISSION_DENIED_ONCE);
            } else {
                endActivityAndReturnError(ERROR_CAMERA_PERMISSION_DENIED_PERMANENTLY);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_camera);

        Bundle extras = getIntent().getExtras();
        compressQuality = extras.getInt(INTENT_COMPRESS_QUALITY, 70);
        final CameraView camera = findViewById(R.id.camera);
        // The activity's lifecycle drives opening and closing the camera.
        camera.setLifecycleOwner(this);
        setupCameraListeners(camera);
    }

    private void nativeLog(String log) {
        Log.d(TAG, log);
        nativeLogsJson.put(log);
    }

    private void setupCameraListeners(final CameraView camera) {
        camera.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(@NonNull CameraOptions options) {
                nativeLog("onCameraOpened: camera opened, will now setup sensors");
                // Setup waits until the camera opens because the options and the laid-out view
                // size are only known then.
                setupCamera(camera, options);
                setupCameraButtons(camera);
                mountViewFinder(camera);
                //save opened sensor height and widths
                try {
                    cameraMetadataLogs.put("cameraHeight", camera.getHeight());
                    cameraMetadataLogs.put("cameraWidth", camera.getWidth());
                } catch (JSONException ignore) {
                }
            }

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                nativeLog("onPictureTaken: A snapshot of the preview window was taken with size: " + result.getSize());
                // Conversion is asynchronous and the result arrives in OnBitmapReady.
                result.toBitmap(new OnBitmapReady());
            }


            @Override
            public void onCameraClosed() {
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {
            }
        });
    }


    private void mountViewFinder(CameraView camera) {
        // The display rectangle comes from the view size. The crop is recomputed from the bitmap
        // size with the same formula, so both cover the same region only when the snapshot keeps
        // the view's aspect ratio.
        Rect rectForDisplay = createDynamicRectWithAspectRatio(camera.getWidth(), camera.getHeight());
        cropRectangleDisplayOnly = new Rect(rectForDisplay.left, rectForDisplay.top, rectForDisplay.right, rectForDisplay.bottom);
        nativeLog("setupDynamicCropRectangle: creating viewFinder for display. cropRectangleDisplayOnly is: " + cropRectangleDisplayOnly);
        if (viewFinderRectangle == null) {
            viewFinderRectangle = new ViewFinderRectangle(this);
            camera.addView(viewFinderRectangle);
        }
    }

    /**
     * Builds a rectangle centered vertically, padded left and right, with the viewfinder ratio.
     *
     * @param width  width of the area
     * @param height height of the area
     */
    private Rect createDynamicRectWithAspectRatio(int width, int height) {
        // Example 1080x1920: padding 75, center 960, (1080-150)/1.75/2 = 265. Result is (75, 695,
        // 1005, 1225).
        int leftRightPadding = width * VIEWFINDER_LEFT_RIGHT_PADDING_PERCENTAGE / 100;
        int heightCenterVertical = height / 2;

        // half the height of a rectangle spanning the padded width at VIEWFINDER_DEFAULT_RATIO ( w / h )
        int heightFromCenterOfTheCard = (int) ((width - (leftRightPadding * 2)) / VIEWFINDER_DEFAULT_RATIO / 2);
        nativeLog("createDynamicRectWithAspectRatio: width " + width + " height " + height + " heightCenter " + heightCenterVertical + " heightFromCenter " + heightFromCenterOfTheCard);

        // Top goes negative if the height is below the padded width / 1.75.
        return new Rect(leftRightPadding, heightCenterVertical - heightFromCenterOfTheCard, width - leftRightPadding, heightCenterVertical + heightFromCenterOfTheCard);
    }


    private void endActivityAndReturnResult(Bitmap snapshotBitmap) {
        // Logged before cropping to record the full snapshot size.
        addResultLogsToCameraMetadata(snapshotBitmap, "snapshotBitmap");
        Bitmap croppedBitmap = cropBitmapUsingCropRect(snapshotBitmap);
        addResultLogsToCameraMetadata(croppedBitmap, "croppedBitmap");
        String resultJpegInBase64Representation = bitmapToBase64Jpeg(croppedBitmap);

        Intent returnIntent = new Intent();
        returnIntent.putExtra(INTENT_SCANNED_IMAGE_BASE64_RESULT, resultJpegInBase64Representation);
        returnIntent.putExtra(INTENT_CAMERA_METADATA_LOGS, cameraMetadataLogs.toString());
        returnIntent.putExtra(INTENT_NATIVE_LOGS, nativeLogsJson.toString());
        Log.d(TAG, "endActivityAndReturnResult: logs: " + nativeLogsJson);
        // RESULT_OK marks success and errors alike. CardScanner tells them apart by
        // INTENT_PERMISSION_ERROR.
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    private void endActivityAndReturnError(String error) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(INTENT_PERMISSION_ERROR, error);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void addResultLogsToCameraMetadata(Bitmap snapshotBitmap, String type) {
        try {
            cameraMetadataLogs.put(type + "Height", snapshotBitmap.getHeight());
            cameraMetadataLogs.put(type + "Width", snapshotBitmap.getWidth());
            // Integer division. Example: 1080x1920 ARGB_8888 is 8,294,400 bytes, which is 8100 KB.
            cameraMetadataLogs.put(type + "SizeInKb", snapshotBitmap.getByteCount() / 1024);
            // The key keeps the trailing colon, for example snapshotBitmapCompressionRate:, and
            // readers must match it exactly.
            cameraMetadataLogs.put(type + "CompressionRate:", this.compressQuality);
        } catch (JSONException ignore) {
        }
    }


    private Bitmap cropBitmapUsingCropRect(Bitmap bitmap) {
        int cameraPreviewWidth = bitmap.getWidth();
        int cameraPreviewHeight = bitmap.getHeight();
        Rect rectForCrop = createDynamicRectWithAspectRatio(cameraPreviewWidth, cameraPreviewHeight);
        nativeLog("cropBitmapUsingCropRect: cameraPreviewBitmap croprect " + rectForCrop.left + " " + rectForCrop.top + " " + rectForCrop.right + " " + rectForCrop.bottom);
        // createBitmap throws if the rectangle leaves the bitmap, so the bitmap must be tall
        // enough for the crop height.
        return Bitmap.createBitmap(bitmap, rectForCrop.left, rectForCrop.top, rectForCrop.width(), rectForCrop.height());
    }

    private String bitmapToBase64Jpeg(Bitmap bitmap) {
        nativeLog("bitmapToBase64Jpeg: will compress bitmap with quality: " + this.compressQuality);

        ByteArrayOutputStream compressedBitmapRepresentation = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, this.compressQuality, compressedBitmapRepresentation);
        try {
            cameraMetadataLogs.put("compressedJpegSizeInKb", compressedBitmapRepresentation.size() / 1024);
        } catch (JSONException ignore) {

        }
        // The data URI prefix lets the string be used directly as an image source. Base64.DEFAULT
        // wraps lines every 76 characters.
        return "data:image/jpeg;base64," + Base64.encodeToString(compressedBitmapRepresentation.toByteArray(), Base64.DEFAULT);
    }


    private void setupCamera(CameraView camera, CameraOptions cameraOptions) {
        camera.setMode(Mode.PICTURE);
        camera.setEngine(Engine.CAMERA1);
        camera.setPreview(Preview.GL_SURFACE);
        camera.setUseDeviceOrientation(false);
        camera.setFacing(Facing.BACK);
        camera.setFlash(Flash.OFF);
        camera.setWhiteBalance(WhiteBalance.AUTO);
        camera.setHdr(Hdr.OFF);
        camera.setPictureFormat(PictureFormat.JPEG);
        camera.setAudio(Audio.OFF);
        camera.setPlaySounds(false);

        //Preview runs at the highest frame rate the camera supports
        float maxFPS = cameraOptions.getPreviewFrameRateMaxValue();
        camera.setPreviewFrameRate(maxFPS);

        if (cameraOptions.isAutoFocusSupported()) {
            camera.setPictureSnapshotMetering(false);
            camera.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
        }

        if (cameraOptions.isZoomSupported()) {
            // 0 is the widest zoom, and pinching changes it from there.
            camera.setZoom(0.0f);
            camera.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        }

        nativeLog("setupCamera: completed. Max fps: " + maxFPS + "");
    }

    private void setupCameraButtons(final CameraView camera) {
        FloatingActionButton capture = findViewById(R.id.fab);
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // alreadyTookPicture is never reset, so each activity instance takes at most one
                // snapshot.
                if (alreadyTookPicture || camera.isTakingPicture()) return;
                alreadyTookPicture = true;
                // This is a preview snapshot, which is why the crop is computed in preview
                // proportions.
                camera.takePictureSnapshot();
            }
        });
    }

    //All photo snapshot callbacks are sent here
    class OnBitmapReady implements BitmapCallback {
        @Override
        public void onBitmapReady(Bitmap bitmap) {
            if (null == bitmap) return;
            nativeLog("onBitmapReady: bitmap is ready. Will call endActivityAndReturnResult");
            endActivityAndReturnResult(bitmap);
        }
    }

    //Rectangle drawing and cut canvas
    private class ViewFinderRectangle extends View {
        private Rect rect;
        private Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint clearPaint;
        private Paint blueRectPaint;

        public ViewFinderRectangle(Context contextSource) {
            super(contextSource);
            overlayPaint.setColor(getResources().getColor(R.color.black));
            // 90 of 255, about 35% opacity.
            overlayPaint.setAlpha(90); // set the darkness of the background
            overlayPaint.setStyle(Paint.Style.FILL);


            clearPaint = new Paint();
            // CLEAR sets the covered pixels to fully transparent.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            blueRectPaint = new Paint();
            blueRectPaint.setStyle(Paint.Style.STROKE);
            blueRectPaint.setStrokeWidth(VIEWFINDER_CORNER_WIDTH);
            blueRectPaint.setColor(getResources().getColor(R.color.CynelinBlue));
            // Miter joins keep each corner sharp.
            blueRectPaint.setStrokeJoin(Paint.Join.MITER);

        }

        @Override
        public void onDraw(Canvas canvas) {
            rect = cropRectangleDisplayOnly;
            // Null until mountViewFinder runs after the camera opens, so nothing is drawn before
            // that.
            if( null == rect) return;
            // step 1 - Fill the whole view with a translucent black overlay
            canvas.drawPaint(overlayPaint);
            // step 2 - Clear the viewfinder rectangle so the live camera image shows through
            canvas.drawRect(rect, clearPaint);
            // step 3 - Build the corner markers around the viewfinder rectangle
            Path cornerPath = createCornersPath(rect.left, rect.top, rect.right, rect.bottom, VIEWFINDER_CORNER_LENGTH);
            // step 4 - Draw the corner markers
            canvas.drawPath(cornerPath, blueRectPaint);
        }

        /**
         * Create Corner crop in the corners of the box where we want to scan.
         *
         * @param left,    left edge of the rect
         * @param top,     height where the rect starts
         * @param right,   right edge of the rect
         * @param bottom,  height where the rect ends
         * @param padding, how long each corner arm will be
         * @return the path with the four corners
         */
        private Path createCornersPath(int left, int top, int right, int bottom, int padding) {
            // Each moveTo starts a separate subpath, so the four corners are never joined. With a
            // rectangle narrower than twice the arm length, the arms overlap.
            Path cornerPath = new Path();
            //top left corner
            cornerPath.moveTo(left, top + padding);
            cornerPath.lineTo(left, top);
            cornerPath.lineTo(left + padding, top);
            //top right corner
            cornerPath.moveTo(right - padding, top);
            cornerPath.lineTo(right, top);
            cornerPath.lineTo(right, top + padding);
            //bottom left corner
            cornerPath.moveTo(left, bottom - padding);
            cornerPath.lineTo(left, bottom);
            cornerPath.lineTo(left + padding, bottom);
            //bottom right corner
            cornerPath.moveTo(right - padding, bottom);
            cornerPath.lineTo(right, bottom);
            cornerPath.lineTo(right, bottom - padding);
            return cornerPath;
        }
    }
}
