/*
 * Drives the NFC and CapacitorBranch plugins through a launched app host. A readTag call stays
 * pending, with foreground dispatch enabled for the activity, until a tag arrives by NDEF
 * discovery carrying a URI record; only then does its answer show up through drain. initSession
 * answers with the query parameters of the link the app was opened on.
 */
package com.cynelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcBranchTest {

    @Test
    public void readTagWaitsForAUriTagAndStopReadingDisablesDispatch() throws Exception {
        AppHost host = AppHost.launch(null);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(host.activity);

        // readTag answers nothing at once (null); its answer comes later through drain, and
        // stopReading turns dispatch off again.
        assertNull(host.call("NFC", "readTag", null));
        assertSame(host.activity, shadowOf(adapter).getEnabledActivity());

        // Neither tag answers: the first comes by NDEF discovery but holds a text record, the
        // second holds a URI but comes as a plain tag discovery, so drain stays empty.
        host.nfcTag(NfcAdapter.ACTION_NDEF_DISCOVERED, NdefRecord.createTextRecord("en", "no link"));
        host.nfcTag(NfcAdapter.ACTION_TAG_DISCOVERED, NdefRecord.createUri("https://ecard.example/c/1"));
        assertTrue(host.drain().isEmpty());

        // An NDEF discovery with a URI record completes the pending call, with the URI under
        // data.url.
        host.nfcTag(NfcAdapter.ACTION_NDEF_DISCOVERED, NdefRecord.createUri("https://ecard.example/c/42"));
        JSONObject answer = host.drain().get(0);
        assertEquals("readTag", answer.getString("methodName"));
        assertEquals("https://ecard.example/c/42", answer.getJSONObject("data").getString("url"));

        assertTrue(host.call("NFC", "stopReading", null).getBoolean("success"));
        assertSame(host.activity, shadowOf(adapter).getDisabledActivity());
    }

    @Test
    public void initSessionAnswersWithTheLinkTheAppWasOpenedOn() throws Exception {
        AppHost host = AppHost.launch(Uri.parse("cynelin://cynelin/bizcard?cardId=c1&channel=nfc"));

        // Each query parameter of the launch link becomes a key of value, so cardId=c1 gives
        // cardId "c1", and the clicked-link flag is set to true.
        JSONObject value = host.call("CapacitorBranch", "initSession", null).getJSONObject("data").getJSONObject("value");

        assertEquals("c1", value.getString("cardId"));
        assertEquals("nfc", value.getString("channel"));
        assertTrue(value.getBoolean("+clicked_branch_link"));
        assertTrue(host.call("CapacitorBranch", "setCookieBasedMatching", null).getBoolean("success"));
    }

    @Test
    public void initSessionWithoutALinkAnswersThatNoLinkWasClicked() throws Exception {
        AppHost host = AppHost.launch(null);

        JSONObject value = host.call("CapacitorBranch", "initSession", null).getJSONObject("data").getJSONObject("value");

        // With no launch link, value holds only the flag, set false, so its length is 1.
        assertFalse(value.getBoolean("+clicked_branch_link"));
        assertEquals(1, value.length());
    }
}
