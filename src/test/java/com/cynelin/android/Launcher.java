package com.cynelin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The home screen: places, resizes, taps and removes widgets of QRCodeWidgetProvider, sending the
 * provider the broadcasts Android sends it, and accepts the app's pin requests.
 */
public class Launcher {

    /** Keeps the app's pin request for the user to accept, as a launcher's pin dialog does. */
    @Implements(AppWidgetManager.class)
    public static class PinRequests extends ShadowAppWidgetManager {
        static PendingIntent pendingCallback;

        @Implementation
        @Override
        protected boolean requestPinAppWidget(ComponentName provider, Bundle extras, PendingIntent callback) {
            if (!isRequestPinAppWidgetSupported()) {
                return false;
            }
            pendingCallback = callback;
            return true;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName provider = new ComponentName(context, QRCodeWidgetProvider.class);
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    private final ShadowAppWidgetManager shadow = Shadow.extract(manager);
    private int nextId = 1;

    public Launcher() {
        supportPinning(true);
        PinRequests.pendingCallback = null;
    }

    public void supportPinning(boolean supported) {
        shadow.setRequestPinAppWidgetSupported(supported);
    }

    /** The user adds a widget from the widget picker; the launcher then tells it its size. */
    public int place(int minWidthDp) {
        int id = bind();
        resize(id, minWidthDp);
        return id;
    }

    /** The user accepts the app's last pin request: the widget is placed and the app's callback sent. */
    public int acceptPin() throws PendingIntent.CanceledException {
        int id = bind();
        PinRequests.pendingCallback.send(context, 0, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
        return id;
    }

    private int bind() {
        int id = nextId++;
        shadow.bindAppWidgetId(id, provider);
        update(id);
        return id;
    }

    /** Android asks the provider to update these widgets (on placing, periodically, at boot). */
    public void update(int... ids) {
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    public void resize(int id, int minWidthDp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    /** The user taps a view of a placed widget, which fires its click intent. */
    public void tap(int id, String viewName) {
        int viewId = context.getResources().getIdentifier(viewName, "id", context.getPackageName());
        shadow.getViewFor(id).findViewById(viewId).performClick();
        idle();
    }

    /** The user removes a widget; removing the last one disables the provider. */
    @SuppressWarnings("unchecked")
    public void remove(int id) throws ReflectiveOperationException {
        Field infos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
        infos.setAccessible(true);
        ((Map<Integer, ?>) infos.get(shadow)).remove(id);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        if (manager.getAppWidgetIds(provider).length == 0) {
            send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        }
    }

    public int[] widgetIds() {
        return manager.getAppWidgetIds(provider);
    }

    /** What a placed widget shows: name, job line, QR (image or preview), wide or narrow. */
    public String describe(int id) {
        View view = shadow.getViewFor(id);
        Drawable qr = ((ImageView) view.findViewById(R.id.qrCodeImageView)).getDrawable();
        boolean preview = qr != null && shadowOf(qr).getCreatedFromResId() == R.drawable.preview_qr;
        View extended = view.findViewById(R.id.qrExtendedView);
        return "\"" + text(view, R.id.cardName) + "\" / \"" + text(view, R.id.jobDescription) + "\" qr="
                + (preview ? "preview" : qr == null ? "none" : "image")
                + (extended == null || extended.getVisibility() != View.VISIBLE ? " narrow" : " wide");
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view == null || view.getVisibility() != View.VISIBLE ? "" : view.getText().toString();
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent.setComponent(provider));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
