/*
 * Reads a JSON array of steps and runs them in order against one AppHost. Steps with "open" set
 * the link the app launches on, and the first step of any other kind launches it. A "call" step
 * posts a plugin call and prints its answer, and every other step goes to hostStep as something
 * the device or user does. After each step, answers that arrived meanwhile and any activities
 * started are printed. Widgets left on the launcher are listed at the end.
 */
package com.cynelin.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * The start: launches the app in its host (Robolectric) and plays the web layer and the device from
 * the JSON steps file named by -Dcalls. Run: mvn -q test -Dtest=AppStart -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.PinRequests.class)
public class AppStart {
    /**
     * Null until the first step that is not "open", so an "open" step only changes the launch when
     * it comes before that step.
     */
    private AppHost host;
    private Launcher launcher;
    private Uri launchData;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.has("open")) {
                // A later "open" step still sets this, but the app is already running by then, so
                // it has no effect.
                launchData = Uri.parse(step.getString("open"));
                continue;
            }
            if (host == null) {
                host = AppHost.launch(launchData);
                launcher = new Launcher();
                // Prints the activities the app started while launching, before the first step's
                // own output.
                printStarted();
            }
            if (step.has("call")) {
                // The limit of 2 splits only at the first dot, so "a.b.c" gives plugin "a" and
                // method "b.c"; a value with no dot leaves one element and name[1] throws.
                String[] name = step.getString("call").split("\\.", 2);
                JSONObject answer;
                try {
                    // A missing "options" gives null here, which AppHost.call replaces with an
                    // empty object.
                    answer = host.call(name[0], name[1], step.optJSONObject("options"));
                } catch (IllegalStateException crash) {
                    // The plugin thread died, as the app does on a device.
                    Throwable cause = crash;
                    // Walks to the innermost cause, the throwable that killed the plugin thread,
                    // rather than printing the IllegalStateException wrapper.
                    while (cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    System.out.println(step.getString("call") + " -> the app crashed: " + cause + " at " + cause.getStackTrace()[0]);
                    // Returning ends the whole run: no later steps run and no widgets are listed.
                    return;
                }
                // A null answer means the call is still pending, for example on a permission
                // dialog; its answer is printed by a later drain.
                System.out.println(step.getString("call") + " -> " + (answer == null ? "(waiting)" : answer));
            } else {
                hostStep(step);
            }
            // Answers that arrive after their call, such as one released by a grant step, are
            // labelled from their own pluginId and methodName.
            for (JSONObject answer : host.drain()) {
                System.out.println(answer.getString("pluginId") + "." + answer.getString("methodName") + " -> " + answer);
            }
            printStarted();
        }
        // launcher is still null when no step other than "open" ran, so nothing is listed then.
        for (int id : launcher == null ? new int[0] : launcher.widgetIds()) {
            System.out.println("widget " + id + ": " + launcher.describe(id));
        }
    }

    /** What Android or the user does. */
    private void hostStep(JSONObject step) throws Exception {
        switch (step.getString("host")) {
            case "grant":
            case "deny":
                // After an answered request, if the camera screen is still open (it was not
                // finished by the answer), reports whether its camera has now opened.
                if (!host.answerPermissions(step.getString("host").equals("grant"))) {
                    System.out.println("no permission request is waiting");
                } else if (host.cameraScreenOpen()) {
                    System.out.println("camera screen: " + (host.cameraOpened() ? "camera opened" : "camera did not open"));
                }
                break;
            case "addCalendar":
                System.out.println("added calendar " + host.addCalendar(step.getString("name"),
                        step.getString("account"), step.optString("type", "com.google"), step.optBoolean("visible", true)));
                break;
            case "nfcTag":
                // The action defaults to ACTION_NDEF_DISCOVERED; the record is a URI record when
                // "uri" is given, otherwise an "en" text record of "text".
                host.nfcTag(step.optString("action", NfcAdapter.ACTION_NDEF_DISCOVERED), step.has("uri")
                        ? NdefRecord.createUri(step.getString("uri")) : NdefRecord.createTextRecord("en", step.getString("text")));
                break;
            case "openCameraScreen":
                System.out.println("camera screen: " + (host.openCameraScreen() ? "camera opened" : "camera did not open"));
                break;
            case "tapCameraScreen":
                // The view is named as an id resource of package com.cynelin.android, for example
                // "fab".
                host.tapOnCameraScreen(RuntimeEnvironment.getApplication().getResources()
                        .getIdentifier(step.getString("view"), "id", "com.cynelin.android"));
                break;
            case "answerActivity":
                // An activity that ends without result data hands back none.
                Intent data = step.has("data") || step.has("extras") ? new Intent() : null;
                if (step.has("data")) {
                    data.setData(Uri.parse(step.getString("data")));
                }
                JSONObject extras = step.optJSONObject("extras");
                for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = extras.get(key);
                    // Booleans stay boolean extras; every other value, numbers included, becomes a
                    // string, so {"count":3} puts the extra "3".
                    if (value instanceof Boolean) {
                        data.putExtra(key, (Boolean) value);
                    } else {
                        data.putExtra(key, value.toString());
                    }
                }
                // "result" defaults to RESULT_OK.
                host.answerActivity(step.optInt("result", Activity.RESULT_OK), data);
                break;
            case "offerPicture":
                Gallery.offer(Uri.parse(step.getString("uri")), step.getString("type"));
                break;
            case "installEditor":
                Gallery.installEditor();
                break;
            case "addAccount":
                host.addAccount(step.getString("name"), step.getString("type"));
                break;
            case "contactPhoto":
                host.addContactPhoto(step.getString("contactId"), step.getString("photo").getBytes(StandardCharsets.UTF_8));
                break;
            case "placeWidget":
                // The widget width defaults to 320 when the step gives none.
                System.out.println("placed widget " + launcher.place(step.optInt("width", 320)));
                break;
            case "acceptPin":
                System.out.println("placed widget " + launcher.acceptPin());
                break;
            case "tap":
                launcher.tap(step.getInt("widget"), step.getString("view"));
                break;
            case "resize":
                launcher.resize(step.getInt("widget"), step.getInt("width"));
                break;
            case "removeWidget":
                launcher.remove(step.getInt("widget"));
                break;
            default:
                throw new IllegalArgumentException("unknown host step: " + step);
        }
    }

    private void printStarted() {
        // Takes the started activities off Robolectric's queue, so each is printed once, as its
        // intent URI.
        for (Intent started = host.nextStartedActivity(); started != null; started = host.nextStartedActivity()) {
            System.out.println("started " + started.toUri(0));
        }
    }
}
