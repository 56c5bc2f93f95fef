/*
 * Tests the home-screen widgets end to end. The WidgetsBridge plugin writes card JSON into the
 * preferences named GROUP, under cardDetails for the card every widget shares and cardDetails_
 * plus the id for one widget. A Launcher then places, resizes, taps and removes widgets, sending
 * the provider its broadcasts, and describe reads back the name line, job line, QR kind and width.
 * The Config shadow keeps the pin request's callback so acceptPin can answer it.
 */
package com.cynelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.PinRequests.class)
public class WidgetTest {
    /**
     * The preference file the calls must name as group; the tests also read it directly through
     * prefs.
     */
    private static final String GROUP = "group.com.cynelin.cynelin.widgets";
    /**
     * Base64 image given as a card's base64QRCode, so the widget shows an image instead of the
     * preview QR.
     */
    private static final String PNG_1PX = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * A full card: its id c1 and shareUrl are what the reload and tap tests expect, and its names,
     * title and company fill both text lines.
     */
    private static final String ANN = "{\"id\":\"c1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"title\":\"CTO\",\"companyName\":\"Acme\",\"shareUrl\":\"https://share.example/ann\"}";

    private AppHost host;
    private Launcher launcher;
    private SharedPreferences prefs;

    @Before
    public void launch() throws Exception {
        host = AppHost.launch(null);
        // A new Launcher per test starts widget ids at 1 again and clears any kept pin callback.
        launcher = new Launcher();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(GROUP, Context.MODE_PRIVATE);
    }

    private JSONObject widgets(String method, String options) throws Exception {
        return host.call("WidgetsBridge", method, new JSONObject(options));
    }

    private JSONObject setItem(String key, String value) throws Exception {
        // Builds the options as JSON so key and value are quoted properly, always naming GROUP.
        return widgets("setItem", new JSONObject().put("key", key).put("value", value).put("group", GROUP).toString());
    }

    @Test
    public void widgetShowsItsOwnCardElseTheSharedCardElseThePlaceholder() throws Exception {
        // With no stored card the widget shows placeholder text and the preview QR; 320 dp is
        // wide.
        int first = launcher.place(320);
        assertEquals("\"Your Name\" / \"Position at Company\" qr=preview wide", launcher.describe(first));

        setItem("cardDetails", "{\"firstName\":\"Sam\",\"companyName\":\"Shared Co\"}");
        // Only the first widget gets its own card, here with an image QR; the second has none and
        // falls back to the shared card.
        setItem("cardDetails_" + first, ANN.replace("}", ",\"base64QRCode\":\"" + PNG_1PX + "\"}"));
        int second = launcher.place(320);
        // reloadAllTimelines redraws the placed widgets from the stored cards.
        widgets("reloadAllTimelines", "{}");

        assertEquals("\"Ann Lee\" / \"CTO at Acme\" qr=image wide", launcher.describe(first));
        // The shared card has only a first name and a company, so the name line ends in a space
        // and the job line is the company alone.
        assertEquals("\"Sam \" / \"Shared Co\" qr=preview wide", launcher.describe(second));
    }

    @Test
    public void setItemAndRemoveItemWriteTheNamedGroupAndRejectMissingArguments() throws Exception {
        assertTrue(setItem("k", "v").getBoolean("success"));
        assertEquals("v", prefs.getString("k", null));
        assertTrue(widgets("removeItem", "{\"key\":\"k\",\"group\":\"" + GROUP + "\"}").getBoolean("success"));
        assertFalse(prefs.contains("k"));
        // Removing a key that is already gone still answers, with a message under data instead of
        // an error.
        assertEquals("Item does not exist or has already been removed",
                widgets("removeItem", "{\"key\":\"k\",\"group\":\"" + GROUP + "\"}").getJSONObject("data").getString("message"));

        assertEquals("Key must be provided", error(widgets("setItem", "{\"value\":\"v\",\"group\":\"g\"}")));
        assertEquals("Value must be provided", error(widgets("setItem", "{\"key\":\"k\",\"group\":\"g\"}")));
        assertEquals("Group must be provided", error(widgets("setItem", "{\"key\":\"k\",\"value\":\"v\"}")));
        assertEquals("Group must be provided", error(widgets("removeItem", "{\"key\":\"k\"}")));
        // Each missing argument rejects with its own message; reloadWidgets needs cards.
        assertEquals("cards must be provided", error(widgets("reloadWidgets", "{\"group\":\"g\"}")));
        assertTrue(widgets("getCurrentConfigurations", "{}").getBoolean("success"));
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void aNameOrJobLineHiddenByAnEarlierCardShowsAgain() throws Exception {
        int id = launcher.place(320);
        // Each card lacks a part the one before had; cards and expected lines pair by index, and
        // "" means the view is hidden or absent.
        String[] cards = {"{\"firstName\":\"Ben\"}", "{\"title\":\"Boss\"}", "{\"firstName\":\"Ben\",\"title\":\"Boss\"}"};
        String[] shown = {"\"Ben \" / \"\"", "\"\" / \"Boss \"", "\"Ben \" / \"Boss \""};
        for (int i = 0; i < cards.length; i++) {
            setItem("cardDetails_" + id, cards[i]);
            widgets("reloadAllTimelines", "{}");
            assertEquals(shown[i] + " qr=preview wide", launcher.describe(id));
        }
    }

    @Test
    public void reloadWidgetsReplacesTheCardOfTheWidgetWhoseCardIdMatches() throws Exception {
        int matching = launcher.place(320);
        int other = launcher.place(320);
        setItem("cardDetails_" + matching, ANN);
        setItem("cardDetails_" + other, "{\"id\":\"c9\",\"firstName\":\"Zed\"}");

        // Only the widget whose stored card id equals a passed card's id (c1) gets that card; c5
        // matches no widget and the c9 widget keeps its card.
        widgets("reloadWidgets", new JSONObject().put("group", GROUP)
                .put("cards", "[{\"id\":\"c1\",\"firstName\":\"Ann\",\"title\":\"CEO\"},{\"id\":\"c5\",\"firstName\":\"Nobody\"}]").toString());

        assertEquals("\"Ann \" / \"CEO \" qr=preview wide", launcher.describe(matching));
        assertEquals("\"Zed \" / \"\" qr=preview wide", launcher.describe(other));
        // The passed cards list is not itself stored in the group.
        assertNull(prefs.getString("cards", null));
    }

    @Test
    public void pinnedWidgetGetsTheCardPassedToPinWidgetToHomeScreen() throws Exception {
        // The card goes as a JSON string under newWidgetCardDetails; the plugin asks to pin and
        // the shadow keeps the callback.
        JSONObject answer = widgets("pinWidgetToHomeScreen", "{\"key\":\"newWidgetCardDetails\",\"value\":" + JSONObject.quote(ANN) + "}");
        assertTrue(answer.getBoolean("success"));

        // Accepting binds a new id and sends the callback with that id, after which the card sits
        // under that widget's key.
        int pinned = launcher.acceptPin();

        assertEquals(ANN, prefs.getString("cardDetails_" + pinned, null));
        // ANN has no base64QRCode, so the QR is the preview.
        assertEquals("\"Ann Lee\" / \"CTO at Acme\" qr=preview wide", launcher.describe(pinned));
    }

    @Test
    public void periodicUpdateRedrawsTheOnlyWidgetAndALaterPinCallbackLeavesItsCard() throws Exception {
        int only = launcher.place(320);
        setItem("cardDetails_" + only, ANN);
        // An update broadcast alone redraws the widget from its stored card.
        launcher.update(only);
        assertEquals("\"Ann Lee\" / \"CTO at Acme\" qr=preview wide", launcher.describe(only));

        widgets("pinWidgetToHomeScreen", "{\"key\":\"newWidgetCardDetails\",\"value\":\"{}\"}");
        // The callback is sent with no widget id, so the only widget keeps ANN instead of the
        // empty card.
        Launcher.PinRequests.pendingCallback.send();
        ShadowLooper.idleMainLooper();
        assertEquals(ANN, prefs.getString("cardDetails_" + only, null));
    }

    @Test
    public void pinningRejectsWhenUnsupportedOrArgumentsAreMissing() throws Exception {
        // The Launcher constructor turns pinning on, so this reject comes from the missing key;
        // with pinning off even a complete request rejects.
        assertEquals("Key must be provided", error(widgets("pinWidgetToHomeScreen", "{\"value\":\"v\"}")));
        launcher.supportPinning(false);
        assertEquals("The system does not support pinning widgets",
                error(widgets("pinWidgetToHomeScreen", "{\"key\":\"k\",\"value\":\"v\"}")));
    }

    @Test
    public void tappingShareMoreAndTheWidgetStartsTheirActivities() throws Exception {
        int id = launcher.place(320);
        setItem("cardDetails_" + id, ANN);
        widgets("reloadAllTimelines", "{}");

        // tap finds the view by resource name and clicks it; each started activity is then taken
        // in order.
        launcher.tap(id, "shareButton");
        Intent share = host.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://share.example/ann", share.getStringExtra(Intent.EXTRA_TEXT));

        launcher.tap(id, "moreButton");
        // The stored card's id goes into the link, and more=true marks the more button.
        assertEquals("cynelin://cynelin/bizcard?cardId=c1&more=true", host.nextStartedActivity().getDataString());

        launcher.tap(id, "widgetContainer");
        Intent open = host.nextStartedActivity();
        assertEquals("cynelin://cynelin/bizcard?cardId=c1", open.getDataString());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void resizingSwitchesBetweenNarrowAndWide() throws Exception {
        int id = launcher.place(320);
        // The switch is at 300 dp: 299 is narrow, 300 wide.
        launcher.resize(id, 299);
        assertTrue(launcher.describe(id).endsWith("narrow"));
        launcher.resize(id, 300);
        assertTrue(launcher.describe(id).endsWith("wide"));
    }

    @Test
    public void removeWidgetDataDeletingAWidgetAndRemovingTheLastDropStoredCards() throws Exception {
        int first = launcher.place(320);
        int second = launcher.place(320);
        setItem("cardDetails", ANN);
        setItem("cardDetails_" + first, ANN);
        setItem("cardDetails_" + second, ANN);

        // removeWidgetData clears the per-widget keys and leaves the shared cardDetails.
        widgets("removeWidgetData", "{}");
        assertFalse(prefs.contains("cardDetails_" + first));
        assertFalse(prefs.contains("cardDetails_" + second));
        assertTrue(prefs.contains("cardDetails"));

        setItem("cardDetails_" + first, ANN);
        // Deleting a widget drops its own key; the shared card stays while a widget remains and
        // goes once the last is removed and the provider disabled.
        launcher.remove(first);
        assertFalse(prefs.contains("cardDetails_" + first));
        assertTrue(prefs.contains("cardDetails"));
        launcher.remove(second);
        assertFalse(prefs.contains("cardDetails"));
    }

    @Test
    public void pendingIntentRequestCodesCountUpAndRestartAfterAnUnreadableValue() {
        Context context = RuntimeEnvironment.getApplication();
        // Request codes come from a counter stored in the group, starting at 0 and rising by one
        // per call.
        assertEquals(0, WidgetsHelperKt.getPendingIntentRequestCode(context));
        assertEquals(1, WidgetsHelperKt.getPendingIntentRequestCode(context));
        // An unparsable stored value restarts the count at 0, which is written back as the string
        // "0".
        prefs.edit().putString("requestCode", "not a number").commit();
        assertEquals(0, WidgetsHelperKt.getPendingIntentRequestCode(context));
        assertEquals("0", prefs.getString("requestCode", null));
    }
}
