/*
 * Shows a rear-camera preview with a dimmed overlay and a centered card-shaped viewfinder, takes
 * one preview snapshot, crops it to the same relative rectangle and returns it as a base64 JPEG
 * data URI in the result Intent. onCreate reads the JPEG quality and binds the camera to the
 * activity lifecycle. Each onCameraOpened configures the camera, wires the buttons and mounts the
 * overlay. A capture then flows through onPictureTaken, OnBitmapReady and
 * endActivityAndReturnResult. Two JSON logs grow over the whole run and are attached to success
 * and error results. Permission denial, cancel and the photo-picker redirect each end the activity
 * with their own extras.
 */
package com.cynelin.capacitor.cardscanner;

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
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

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

public class MainCameraActivity extends AppCompatActivity {

  /**
   * Keys and values of result-Intent extras, except INTENT_COMPRESS_QUALITY, which is read from
   * the launching Intent; the two ERROR_ strings are the values stored under
   * INTENT_PERMISSION_ERROR.
   */
  public static final String INTENT_SCANNED_IMAGE_BASE64_RESULT = "base64_jpeg_representation";
  public static final String INTENT_COMPRESS_QUALITY = "default_compress_quality";
  public static final String INTENT_PERMISSION_ERROR = "camera_permission_error";
  public static final String ERROR_CAMERA_PERMISSION_DENIED_PERMANENTLY = "CAMERA_PERMISSION_DENIED_PERMANENTLY";
  public static final String ERROR_CAMERA_PERMISSION_DENIED_ONCE = "CAMERA_PERMISSION_DENIED_ONCE";
  public static final String INTENT_BITMAP_ERROR = "camera_bitmap_error";
  public static final String INTENT_NATIVE_LOGS = "camera_native_logs";
  public static final String INTENT_CAMERA_METADATA_LOGS = "camera_metadata_logs";
  public static final String INTENT_REDIRECT_TO_PHOTO_PICKER = "camera_redirect_to_photo_picker";

  /**
   * Viewfinder rectangle in CameraView pixel coordinates, read by ViewFinderRectangle.onDraw; it
   * stays null until the first onCameraOpened, and cropping never uses it.
   */
  private Rect cropRectangleDisplayOnly;
  /* Added once; a reopened camera keeps it */
  private ViewFinderRectangle viewFinderRectangle;

  /**
   * Side margin as a percent of the width, applied to both the left and the right edge.
   */
  private final int VIEWFINDER_LEFT_RIGHT_PADDING_PERCENTAGE = 7;
  /**
   * Width-to-height ratio of the viewfinder, so its height is its inner width divided by 1.75.
   */
  private static final double VIEWFINDER_DEFAULT_RATIO = 1.75;
  private static final int VIEWFINDER_CORNER_LENGTH = 100;
  private static final int VIEWFINDER_CORNER_WIDTH = 10;
  /**
   * Fallback JPEG quality (0–100) when the launching Intent has no quality extra.
   */
  private static final int VIEWFINDER_CROPPED_JPEG_QUALITY = 70;

  private final String TAG = "capacitor-cardscanner";
  /**
   * Every nativeLog message in call order, returned to the caller as a JSON string.
   */
  private final JSONArray nativeLogsJson = new JSONArray();
  private final JSONObject cameraMetadataLogs = new JSONObject();
  private int compressQuality = VIEWFINDER_CROPPED_JPEG_QUALITY;

  /* Guards against taking more than one snapshot */
  private boolean alreadyTookPicture = false;


  /**
   * Sends each message both to logcat and to the returned JSON log.
   */
  private void nativeLog(String message) {
    Log.d(TAG, message);
    nativeLogsJson.put(message);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // An interrupted request has no results and counts as denied.
    if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

      // A true rationale flag after a denial means the user may still be asked again; false means
      // the system will no longer prompt.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
        endActivityAndReturnError(INTENT_PERMISSION_ERROR, ERROR_CAMERA_PERMISSION_DENIED_ONCE);
      } else {
        endActivityAndReturnError(INTENT_PERMISSION_ERROR, ERROR_CAMERA_PERMISSION_DENIED_PERMANENTLY);
      }
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_camera);

    /* Initialize variables */
    compressQuality = getIntent().getExtras().getInt(INTENT_COMPRESS_QUALITY, VIEWFINDER_CROPPED_JPEG_QUALITY);

    CameraView camera = findViewById(R.id.camera);
    // CameraView opens and closes the camera with the activity's lifecycle, so onCameraOpened can
    // run again after a resume.
    camera.setLifecycleOwner(this);

    setupCameraListeners(camera);
  }


  private void setupCameraListeners(final CameraView camera) {
    camera.addCameraListener(new CameraListener() {
      @Override
      public void onCameraOpened(@NonNull CameraOptions options) {
        nativeLog("onCameraOpened: camera opened, will now setup sensors");
        // Order matters: the overlay is mounted last, once the view has its laid-out size;
        // re-setting click listeners on a reopen replaces the old ones.
        setupCamera(camera, options);
        setupCameraButtons(camera);
        mountViewFinder(camera);

        try {
          // Stored so the caller can compare the view size with the snapshot sizes logged later.
          cameraMetadataLogs.put("cameraHeight", camera.getHeight());
          cameraMetadataLogs.put("cameraWidth", camera.getWidth());
        } catch (JSONException ignored) {
        }
      }

      @Override
      public void onCameraClosed() {

      }

      @Override
      public void onCameraError(@NonNull CameraException exception) {

      }

      @Override
      public void onPictureTaken(@NonNull PictureResult result) {
        nativeLog("onPictureTaken: A snapshot of the preview window was taken with size: " + result.getSize());
        // The snapshot is decoded to a Bitmap and handed to OnBitmapReady, which ends the
        // activity.
        result.toBitmap(new OnBitmapReady());
      }
    });
  }

  private void mountViewFinder(CameraView camera) {
    int cameraWidth = camera.getWidth();
    int cameraHeight = camera.getHeight();

    // We use cameraWidth x cameraHeight cause we are adding it as a custom overlay
    Rect cropRect = createDynamicRectWithAspectRatio(cameraWidth, cameraHeight);
    cropRectangleDisplayOnly = new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
    nativeLog("setupDynamicCropRectangle: creating viewFinder for display. cropRectangleDisplayOnly is: " + cropRectangleDisplayOnly);

    // Overlay the viewfinder on the camera preview
    if (viewFinderRectangle == null) {
      // The overlay is added only once, but onDraw reads cropRectangleDisplayOnly on every draw,
      // so it picks up the rectangle computed on each opening.
      viewFinderRectangle = new ViewFinderRectangle(this);
      camera.addView(viewFinderRectangle);
    }
  }

  /**
   * Builds a centered rectangle with 7% side margins and a 1.75 ratio, using integer truncation.
   * For 1080x1920: left 75, inner width 930, 930/1.75/2 gives 265, center 960, so the result is
   * (75, 695, 1005, 1225). The crop applies the same proportions to the bitmap, so it matches the
   * overlay when the snapshot has the view's aspect ratio.
   */
  private Rect createDynamicRectWithAspectRatio(int width, int height) {
    int cropRectangleLeftSide = width * VIEWFINDER_LEFT_RIGHT_PADDING_PERCENTAGE / 100;
    int heightCenter = height / 2;
    int heightFromCenter = (int) (((width - (cropRectangleLeftSide * 2)) / VIEWFINDER_DEFAULT_RATIO) / 2);
    nativeLog("createDynamicRectWithAspectRatio: width "+ width + " height " + height + " heightCenter " + heightCenter + " heightFromCenter " + heightFromCenter);
    return new Rect(cropRectangleLeftSide, heightCenter - heightFromCenter, width - (cropRectangleLeftSide), heightCenter + heightFromCenter);
  }

  /**
   * Transparent overlay view laid over the preview: it dims everything except the viewfinder and
   * marks its corners.
   */
  private class ViewFinderRectangle extends View {

    private Paint overlayPaint;
    private Paint clearPaint;
    private Paint blueRectPaint;
    private Rect rect;

    public ViewFinderRectangle(Context context) {
      super(context);

      // Setup overlay paint, this paint darkens the background outside the viewfinder
      overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      overlayPaint.setColor(getResources().getColor(R.color.black));
      // Alpha 90 of 255 keeps the dimmed preview visible.
      overlayPaint.setAlpha(90);
      overlayPaint.setStyle(Paint.Style.FILL);

      // Setup clearPaint
      clearPaint = new Paint();
      // CLEAR erases pixels, leaving a hole through which the preview shows undimmed.
      clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

      // Setup blueRectPaint
      blueRectPaint = new Paint();
      blueRectPaint.setStyle(Paint.Style.STROKE);
      blueRectPaint.setStrokeWidth(VIEWFINDER_CORNER_WIDTH);
      blueRectPaint.setColor(getResources().getColor(R.color.CynelinBlue));
      // Miter joins keep the corner bends square instead of rounded.
      blueRectPaint.setStrokeJoin(Paint.Join.MITER);
    }


    @Override
    public void onDraw(Canvas canvas) {
      /* Nothing to draw until the viewfinder is mounted */
      rect = cropRectangleDisplayOnly;
      if (rect == null) return;

      // The dim fill must come before the clear; reversed, the hole would be painted over.
      canvas.drawPaint(overlayPaint); // Overlays color on background, the last parameter is the paint
      canvas.drawRect(rect, clearPaint); // Clears everything inside, the last parameter is the paint
      canvas.drawPath(createCornersPath(rect.left, rect.top, rect.right, rect.bottom, VIEWFINDER_CORNER_LENGTH), blueRectPaint);
    }

    /**
     * Each corner is an L of two length-long strokes meeting at the rectangle corner, and moveTo
     * starts a separate subpath for each. For the 1080x1920 example, the top-left L runs
     * (75,795)→(75,695)→(175,695).
     */
    private Path createCornersPath(int left, int top, int right, int bottom, int length) {
      Path path = new Path();

      // top left corner
      path.moveTo(left, top + length);
      path.lineTo(left, top);
      path.lineTo(left + length, top);

      // top right
      path.moveTo(right - length, top);
      path.lineTo(right, top);
      path.lineTo(right, top + length);

      // bottom left
      path.moveTo(left, bottom - length);
      path.lineTo(left, bottom);
      path.lineTo(left + length, bottom);

      // bottom right
      path.moveTo(right - length, bottom);
      path.lineTo(right, bottom);
      path.lineTo(right, bottom - length);

      return path;
    }
  }

  /**
   * Logs the raw size, crops, logs the cropped size, encodes, then finishes. An
   * IllegalArgumentException, for example from a crop rectangle outside the bitmap, is returned as
   * INTENT_BITMAP_ERROR instead.
   */
  private void endActivityAndReturnResult(Bitmap bitmap) {
    try {
      addResultLogsToCameraMetadata(bitmap, "snapshotBitmap");
      Bitmap croppedBitmap = cropBitmapUsingCropRect(bitmap);
      addResultLogsToCameraMetadata(croppedBitmap, "croppedBitmap");
      String base64JpegRepresentation = bitmapToBase64Jpeg(croppedBitmap);

      Intent resultIntent = new Intent();
      resultIntent.putExtra(INTENT_SCANNED_IMAGE_BASE64_RESULT, base64JpegRepresentation);
      resultIntent.putExtra(INTENT_CAMERA_METADATA_LOGS, cameraMetadataLogs.toString());
      resultIntent.putExtra(INTENT_NATIVE_LOGS, nativeLogsJson.toString());
      Log.d(TAG, "endActivityAndReturnResult: logs: " + nativeLogsJson);

      setResult(RESULT_OK, resultIntent);
      finish();
    } catch (IllegalArgumentException e) {
      endActivityAndReturnError(INTENT_BITMAP_ERROR, e.toString());
    }
  }

  private void endActivityAndReturnError(String errorIntent, String error) {
    Intent resultIntent = new Intent();
    resultIntent.putExtra(INTENT_CAMERA_METADATA_LOGS, cameraMetadataLogs.toString());
    resultIntent.putExtra(INTENT_NATIVE_LOGS, nativeLogsJson.toString());

    resultIntent.putExtra(errorIntent, error);
    // Errors also use RESULT_OK, so the caller tells outcomes apart by which extra is present.
    setResult(RESULT_OK, resultIntent);
    finish();
  }

  private void endActivityAndReturnWithoutError() {
    Intent resultIntent = new Intent();
    // Cancel returns RESULT_CANCELED with no logs attached.
    setResult(RESULT_CANCELED, resultIntent);
    finish();
  }
  
  private void endActivityAndReturnToPhotoPicker() {
      Intent resultIntent = new Intent();
      // The caller sees RESULT_OK with only this flag and no image.
      resultIntent.putExtra(INTENT_REDIRECT_TO_PHOTO_PICKER, true);
      setResult(RESULT_OK, resultIntent);
      finish();
  }

  private void addResultLogsToCameraMetadata(Bitmap bitmap, String bitmapAlias) {
    try {
      cameraMetadataLogs.put(bitmapAlias + "Height", bitmap.getHeight());
      cameraMetadataLogs.put(bitmapAlias + "Width", bitmap.getWidth());
      // getByteCount is the in-memory pixel size, not the JPEG size, divided down to whole KB.
      cameraMetadataLogs.put(bitmapAlias + "SizeInKb", bitmap.getByteCount() / 1024);
      cameraMetadataLogs.put(bitmapAlias + "CompressionRate:", this.compressQuality);
    } catch (JSONException ignored) {
    }
  }

  private Bitmap cropBitmapUsingCropRect(Bitmap cameraPreviewBitmap) {
    // The rectangle is recomputed from the bitmap's own size rather than the view's, so the crop
    // scales with the snapshot resolution.
    Rect cropRect = createDynamicRectWithAspectRatio(cameraPreviewBitmap.getWidth(), cameraPreviewBitmap.getHeight());
    nativeLog("cropBitmapUsingCropRect: cameraPreviewBitmap croprect " + cropRect.left + " " + cropRect.top + " " + cropRect.right + " " + cropRect.bottom);

    // createBitmap throws IllegalArgumentException when the rectangle exceeds the bitmap, for
    // example when a short image gives a negative top.
    return Bitmap.createBitmap(
      cameraPreviewBitmap,
      cropRect.left,    // X
      cropRect.top,     // Y
      cropRect.width(), // Width
      cropRect.height() // Height
    );
  }

  private String bitmapToBase64Jpeg(Bitmap croppedBitmap) {
    nativeLog("bitmapToBase64Jpeg: will compress bitmap with quality: " + this.compressQuality);
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, this.compressQuality, byteArrayOutputStream);
    byte[] byteArray = byteArrayOutputStream.toByteArray();

    try {
      // Size of the encoded JPEG, compared with the pixel sizes logged earlier.
      cameraMetadataLogs.put("compressedJpegSizeInKb", byteArrayOutputStream.size() / 1024);
    } catch (JSONException ignored) {
    }

    // Base64.DEFAULT wraps lines with newlines; the prefix makes a data URI.
    return "data:image/jpeg;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);
  }

  class OnBitmapReady implements BitmapCallback {
    @Override
    public void onBitmapReady(@Nullable Bitmap bitmap) {
      // A null bitmap returns without a result, and because alreadyTookPicture stays true, only
      // cancel can then end the activity.
      if (bitmap == null) return;

      nativeLog("onBitmapReady: bitmap is ready. Will call endActivityAndReturnResult");
      endActivityAndReturnResult(bitmap);
    }
  }

  /* Sets up the camera */
  private void setupCamera(CameraView camera, CameraOptions options) {
    camera.setMode(Mode.PICTURE);
    camera.setEngine(Engine.CAMERA1);
    camera.setPreview(Preview.GL_SURFACE);
    // Output is not rotated to follow device orientation.
    camera.setUseDeviceOrientation(false);
    camera.setFacing(Facing.BACK);
    camera.setFlash(Flash.OFF);
    camera.setWhiteBalance(WhiteBalance.AUTO);
    camera.setHdr(Hdr.OFF);
    camera.setPictureFormat(PictureFormat.JPEG);
    camera.setAudio(Audio.OFF);
    camera.setPlaySounds(false);

    float maxFrameRate = options.getPreviewFrameRateMaxValue();
    // Uses the highest preview frame rate the device reports.
    camera.setPreviewFrameRate(maxFrameRate);

    if (options.isAutoFocusSupported()) {
      // Snapshots skip metering before capture; tap-to-focus is mapped only when autofocus exists.
      camera.setPictureSnapshotMetering(false);
      camera.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);
    }

    if (options.isZoomSupported()) {
      // Zoom 0 is the unzoomed view; pinch changes it only when zoom is supported.
      camera.setZoom(0);
      camera.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
    }

    nativeLog("setupCamera: completed. Max fps: " + maxFrameRate);
  }

  private void setupCameraButtons(final CameraView camera) {
    FloatingActionButton fab = findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The flag is set before the snapshot starts and never reset, so each activity takes at
        // most one picture; isTakingPicture also blocks taps during a capture already in progress.
        if (alreadyTookPicture || camera.isTakingPicture()) return;
        else alreadyTookPicture = true;

        camera.takePictureSnapshot();
      }
    });

    Button cancelButton = findViewById(R.id.button_cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        endActivityAndReturnWithoutError();
      }
    });
    
    Button photosButton = findViewById(R.id.button_photos);
    photosButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The photo-picker redirect is allowed only before any capture has begun.
        if (!alreadyTookPicture && !camera.isTakingPicture()) {
          endActivityAndReturnToPhotoPicker();
        }
      }
    });
  }

}
