/*
 * Opens MainCameraActivity to photograph a card and returns its base64 JPEG and log strings to
 * JavaScript. scan passes the requested JPEG quality as an intent extra and starts the activity
 * under REQUEST_CODE. handleOnActivityResult handles only that code: it finds the pending call,
 * then rejects it or resolves it from the returned extras. The call is kept by Capacitor's
 * saveCall and also in manuallySavedCall, so the handler can fall back to the field when
 * getSavedCall returns null.
 */
package com.cynelin.cardscanner;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin(
        requestCodes = CardScanner.REQUEST_CODE,
        name = "CardScanner"
)

public class CardScanner extends Plugin{
    /**
     * Also listed in the annotation's requestCodes, so Capacitor routes results for this code back
     * to this plugin.
     */
    static final int REQUEST_CODE = 42245;
    private PluginCall manuallySavedCall;

    @PluginMethod()
    public void scan(PluginCall call) {
        saveCall(call);

        manuallySavedCall = call;

        // Defaults to 70 when JavaScript gives no quality; the activity uses it as the JPEG
        // compression quality.
        int quality = call.getInt("quality", 70);

        try {
            Intent intent = new Intent(getContext(), MainCameraActivity.class);
            intent.putExtra(MainCameraActivity.INTENT_COMPRESS_QUALITY, quality);
            startActivityForResult(call, intent, REQUEST_CODE);
        } catch (IllegalArgumentException ex) {
            call.error(ex.toString());
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE:
                PluginCall savedCall = getSavedCall();
                if (savedCall == null) {
                    savedCall = manuallySavedCall;
                }

                //A cancelled activity returns no data
                if (null == data) {
                    savedCall.reject("CARDSCANNER_CANCELLED_BY_USER");
                } else {
                    final Bundle bundle = data.getExtras();
                    // On a denied permission the activity returns only this extra, still with
                    // RESULT_OK. An empty default means the key is absent, so a non-empty string
                    // means there is no image.
                    String cameraError = bundle.getString(MainCameraActivity.INTENT_PERMISSION_ERROR, "");

                    if (cameraError.length() > 0) {
                        savedCall.reject(cameraError);
                        return;
                    }

                    String base64Jpeg = bundle.getString(MainCameraActivity.INTENT_SCANNED_IMAGE_BASE64_RESULT, "");
                    String cameraMetadata = bundle.getString(MainCameraActivity.INTENT_CAMERA_METADATA_LOGS, "");
                    String nativeLogs = bundle.getString(MainCameraActivity.INTENT_NATIVE_LOGS, "");

                    //drop the large payload from the returned intent
                    try {
                        // The values were already copied into locals above, so clearing the extras
                        // does not change the response.
                        bundle.clear();
                        data.removeExtra(MainCameraActivity.INTENT_SCANNED_IMAGE_BASE64_RESULT);
                        data.removeExtra(MainCameraActivity.INTENT_CAMERA_METADATA_LOGS);

                    } catch (Exception ignored) { }

                    // An absent image key yields the empty default, which is rejected like null.
                    if (null == base64Jpeg || base64Jpeg.isEmpty()) {
                        savedCall.reject("CARDSCANNER_BASE64_NULL");
                        return;
                    }

                    JSObject ret = new JSObject();
                    ret.put("scannedJpegInBase64Representation", base64Jpeg);
                    ret.put("cameraMetadataLogsJson", cameraMetadata);
                    ret.put("nativeLogsJson", nativeLogs);

                    savedCall.success(ret);
                }
        }
    }
}
