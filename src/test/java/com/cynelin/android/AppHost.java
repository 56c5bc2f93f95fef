package com.cynelin.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.cynelin.capacitor.cardscanner.MainCameraActivity;
import com.cynelin.stubs.CalendarProvider;
import com.cynelin.stubs.ContactsProvider;
import com.getcapacitor.Bridge;
import com.otaliastudios.cameraview.CameraView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The device and the web layer around the app: starts MainActivity as Android does and posts
 * plugin calls to the bridge's androidBridge interface as Capacitor's JavaScript does.
 */
public class AppHost {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /** Whom Activity.requestPermissions names when it starts the system's permission request. */
    private static final String PERMISSION_REQUEST = "@android:requestPermissions:";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Bridge bridge;
    private final WebView webView;
    private final Object androidBridge;
    private final Method postMessage;
    /** The bridge's CapacitorPlugins thread, where plugin methods run. */
    public final HandlerThread pluginThread;
    /** What killed the plugin thread, as its uncaught exception handler saw it; null while it runs. */
    private volatile Throwable pluginCrash;
    private String lastScript;
    private ActivityController<MainCameraActivity> cameraScreen;
    private ShadowActivity.IntentForResult cameraRequest;
    private int nextCallbackId = 1;
    /** The permission request the user answered last. */
    private ShadowActivity.PermissionsRequest answeredRequest;
    /** Permissions the user has denied once. */
    private final Set<String> deniedOnce = new HashSet<>();

    private AppHost(Intent launchIntent) throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // The device has a back camera (with its recording profile) and NFC.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        for (int quality : new int[]{CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P}) {
            ShadowCamcorderProfile.addProfile(0, quality,
                    ShadowCamcorderProfile.createProfile(30, quality, 2, 30, 2000000, 30, 640, 480, 2, 2, 8000, 1));
        }
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        createManifestProviders();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Gallery.register();
        // A new process has no FileProvider roots cached from an earlier one.
        Field fileProviderRoots = FileProvider.class.getDeclaredField("sCache");
        fileProviderRoots.setAccessible(true);
        ((Map<?, ?>) fileProviderRoots.get(null)).clear();
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
        androidBridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        postMessage = androidBridge.getClass().getMethod("postMessage", String.class);
        Field handlerThread = Bridge.class.getDeclaredField("handlerThread");
        handlerThread.setAccessible(true);
        pluginThread = (HandlerThread) handlerThread.get(bridge);
        Thread.UncaughtExceptionHandler previous = pluginThread.getUncaughtExceptionHandler();
        pluginThread.setUncaughtExceptionHandler((thread, crash) -> {
            pluginCrash = crash;
            previous.uncaughtException(thread, crash);
        });
        drain();
    }

    /** Launches the app from the launcher, or on a link when data is given. */
    public static AppHost launch(Uri data) throws Exception {
        Intent intent = data == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, data);
        intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        return new AppHost(intent);
    }

    /** Android creates the providers the manifest declares when the app starts; Robolectric does not. */
    @SuppressWarnings("unchecked")
    private static void createManifestProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers == null) {
            return;
        }
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name))
                    .create(provider);
        }
    }

    /** Posts one call and returns the bridge's first answer to it, or null while it is pending. */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        postMessage.invoke(androidBridge, message.toString());
        for (JSONObject answer : drain()) {
            if (callbackId.equals(answer.optString("callbackId"))) {
                return answer;
            }
        }
        return null;
    }

    /** Posts one call; when it asks for a permission, the user answers it; returns the call's answer. */
    public JSONObject callAnsweringPermission(String plugin, String method, JSONObject options, boolean grant) throws Exception {
        JSONObject answer = call(plugin, method, options);
        if (answer == null) {
            answerPermissions(grant);
            answer = drain().get(0);
        }
        return answer;
    }

    /**
     * Runs the plugin thread and the main thread until both are idle; returns the answers sent
     * meanwhile. Throws IllegalStateException, caused by what killed it, when the plugin thread dies.
     */
    public List<JSONObject> drain() throws JSONException, InterruptedException {
        List<JSONObject> answers = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean ran = true;
        while (ran) {
            try {
                shadowOf(pluginThread.getLooper()).idle();
            } catch (RuntimeException deadLooper) {
                // Robolectric words a dead looper in ways that depend on when it died.
                pluginThread.join(5000);
                if (pluginCrash == null) {
                    throw deadLooper;
                }
                throw new IllegalStateException("The plugin thread died", pluginCrash);
            }
            ran = !main.isIdle();
            if (ran) {
                main.runOneTask();
            }
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != lastScript && script != null && script.startsWith(FROM_NATIVE)) {
                answers.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
            lastScript = script;
        }
        return answers;
    }

    /** A calendar of a device account, as the account's sync adds it; returns its id. */
    public long addCalendar(String name, String account, String type, boolean visible) {
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.ACCOUNT_NAME, account);
        values.put(Calendars.ACCOUNT_TYPE, type);
        values.put(Calendars.OWNER_ACCOUNT, account);
        values.put(Calendars.VISIBLE, visible ? 1 : 0);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(Calendars.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** An account of the device, as the user signed it in. */
    public void addAccount(String name, String type) {
        shadowOf(AccountManager.get(activity)).addAccount(new Account(name, type));
    }

    /** The user sets a photo on a contact in the Contacts app. */
    public void addContactPhoto(String contactId, byte[] photo) {
        var resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{contactId}, null)) {
            raw.moveToFirst();
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, raw.getLong(0));
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /**
     * A tag is held to the phone: Android hands the running activity the tag's intent, through the
     * PendingIntent the activity gave for foreground dispatch (filled in with the tag) if it gave one.
     */
    public void nfcTag(String action, NdefRecord record) throws PendingIntent.CanceledException {
        Intent tag = new Intent(action).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(record)});
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        if (nfc.getEnabledActivity() == activity) {
            nfc.getIntent().send(activity, 0, tag);
            tag = nextStartedActivity();
        }
        controller.newIntent(tag);
    }

    /** The next activity the app started, or null. */
    public Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Answers the permission request that the activity in front made last, as the user does in the
     * system dialog; returns false, answering nothing, when no request is waiting.
     */
    public boolean answerPermissions(boolean grant) {
        Activity front = cameraScreen != null ? cameraScreen.get() : activity;
        var request = shadowOf(front).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return false;
        }
        answeredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            for (String permission : request.requestedPermissions) {
                // Android asks again after a first denial, with a rationale; a second denial is final.
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                        .setShouldShowRequestPermissionRationale(permission, deniedOnce.add(permission));
            }
        }
        // The system dialog covers the activity while the user answers.
        ActivityController<?> frontController = cameraScreen != null ? cameraScreen : controller;
        frontController.pause();
        // The answer comes back as the result of the permission request, which ends that request.
        shadowOf(front).internalCallDispatchActivityResult(PERMISSION_REQUEST, request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        if (!front.isFinishing()) {
            frontController.resume();
        }
        returnFromCameraScreen();
        return true;
    }

    /** The activity that the app last started for a result ends with this result. */
    public void answerActivity(int resultCode, Intent data) {
        activity.getActivityResultRegistry().dispatchResult(lastStartedForResult().requestCode, resultCode, data);
    }

    /** The newest activity started for a result; Robolectric hands them out newest first. */
    private ShadowActivity.IntentForResult lastStartedForResult() {
        ShadowActivity.IntentForResult last = shadowOf(activity).getNextStartedActivityForResult();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // older ones are answered already
        }
        return last;
    }

    /**
     * Android starts the camera screen the app asked for; returns whether its camera opened (the
     * screen wires its buttons then).
     */
    public boolean openCameraScreen() throws InterruptedException {
        cameraRequest = lastStartedForResult();
        cameraScreen = Robolectric.buildActivity(MainCameraActivity.class, cameraRequest.intent).setup();
        return cameraOpened();
    }

    public boolean cameraScreenOpen() {
        return cameraScreen != null;
    }

    public MainCameraActivity cameraScreen() {
        return cameraScreen.get();
    }

    /** The user leaves the camera screen and comes back to it; returns whether its camera opened again. */
    public boolean leaveAndReturnToCameraScreen() throws InterruptedException {
        CameraView camera = cameraScreen.get().findViewById(com.cynelin.capacitor.cardscanner.R.id.camera);
        cameraScreen.pause();
        waitFor(() -> !camera.isOpened());
        cameraScreen.resume();
        return waitFor(camera::isOpened);
    }

    /** Waits a little for the camera screen's camera to open; it wires its buttons then. */
    public boolean cameraOpened() throws InterruptedException {
        View fab = cameraScreen.get().findViewById(com.cynelin.capacitor.cardscanner.R.id.fab);
        return waitFor(fab::hasOnClickListeners);
    }

    /** Runs the main thread for up to five seconds until done holds; returns whether it does. */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int wait = 0; wait < 100 && !done.getAsBoolean(); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The user taps a view of the camera screen. */
    public void tapOnCameraScreen(int viewId) {
        cameraScreen.get().findViewById(viewId).performClick();
        returnFromCameraScreen();
    }

    /** A finished camera screen hands its result to MainActivity, as Android does. */
    private void returnFromCameraScreen() {
        if (cameraScreen != null && cameraScreen.get().isFinishing()) {
            MainCameraActivity screen = cameraScreen.get();
            cameraScreen = null;
            activity.getActivityResultRegistry().dispatchResult(cameraRequest.requestCode,
                    shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
    }
}
