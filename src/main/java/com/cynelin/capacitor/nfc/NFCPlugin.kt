/*
 * Lets web code wait for an NFC tag and receive the URI from the tag's first NDEF record. On
 * start, the plugin builds a PendingIntent that reopens the current activity and a filter for NDEF
 * https URIs on one host. readTag saves the call and turns on foreground dispatch with these, so a
 * matching tag arrives through handleOnNewIntent. processIntent then resolves the saved call with
 * the URI and releases it. readTag relies on handleOnStart having run first, because it passes
 * pendingIntent and the filter array unchanged.
 */
package com.cynelin.capacitor.nfc

import android.content.Intent
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_MUTABLE
import android.content.IntentFilter
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED
import android.os.Build
import android.util.Log

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NFC")
class NFCPlugin : Plugin() {

    private var nfcAdapter: NfcAdapter? = null
    private var pendingIntent: PendingIntent? = null
    /**
     * Holds one filter, which handleOnStart fills in; until then its only element is null.
     */
    private var nfcIntentFilters = arrayOfNulls<IntentFilter>(1)
    /**
     * Callback id of the pending readTag call, used to look up the saved call again when a tag is
     * read; a later readTag replaces it.
     */
    private var callId: String? = null

    override fun handleOnNewIntent(intent: Intent?) {
        super.handleOnNewIntent(intent)
        if(intent != null) {
            Log.d("NFCPlugin", "handling new intent")
            processIntent(intent)
        }
    }

    override fun handleOnStart() {
        super.handleOnStart()
        Log.d("NFCPlugin", "handling on start")
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
        Log.d("NFCPlugin", "NFC supported " + (nfcAdapter != null))
        Log.d("NFCPlugin", "NFC enabled " + nfcAdapter?.isEnabled)

        // create an intent to open an activity of this application when a tag is read
        val nfcIntent = Intent(activity.applicationContext, activity.javaClass)
        // SINGLE_TOP sends the tag intent to the running activity's onNewIntent instead of
        // starting a new instance, and that is how it reaches handleOnNewIntent.
        nfcIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        var flagMutable = 0
        // Android 12 and later require an explicit mutability flag. It is mutable so that the
        // system can fill in the tag's extras. Earlier releases get flags 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flagMutable = FLAG_MUTABLE
        }
        pendingIntent = PendingIntent.getActivity(
            activity.applicationContext, 0,
            nfcIntent, flagMutable
        )
        nfcIntentFilters[0] = IntentFilter()
        nfcIntentFilters[0]?.addAction(ACTION_NDEF_DISCOVERED)
        nfcIntentFilters[0]?.addCategory(Intent.CATEGORY_DEFAULT)
        nfcIntentFilters[0]?.addDataScheme("https")
        nfcIntentFilters[0]?.addDataAuthority("ecard.example", null)
    }

    override fun handleOnPause() {
        super.handleOnPause()
        Log.d("NFCPlugin", "handling on pause")
        // Foreground dispatch is turned off on pause, and handleOnResume does not turn it back on,
        // so a new readTag is needed after returning.
        nfcAdapter?.disableForegroundDispatch(activity)
    }

    override fun handleOnResume() {
      super.handleOnResume()
      Log.d("NFCPlugin", "handling on resume")
      if(nfcAdapter == null){
          Log.d("NFCPlugin", "adapter was null after resume")
          nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
      }
    }

    @PluginMethod
    fun readTag(call: PluginCall) {
        callId = call.callbackId
        // Saving the call keeps it alive after this method returns, so processIntent can resolve
        // it later.
        bridge.saveCall(call)
        Log.d("NFCPlugin", "reading tag")
        if(nfcAdapter == null){
            Log.d("NFCPlugin", "adapter was null when trying to read")
            nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
        }
        nfcAdapter?.enableForegroundDispatch(activity, pendingIntent, nfcIntentFilters, null)
    }

    @PluginMethod
    fun stopReading(call: PluginCall) {
        Log.d("NFCPlugin", "stopping read")
        nfcAdapter?.disableForegroundDispatch(activity)
        call.resolve()
    }

    private fun processIntent(checkIntent: Intent){
        // Other intents delivered to the activity are ignored and leave the saved call pending.
        if (checkIntent.action != ACTION_NDEF_DISCOVERED) {
            return
        }
        Log.d("NFCPlugin", "New NDEF intent $checkIntent")
        // retrieve the NDEF message from the tag
        val rawMessages = checkIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        Log.d("NFCPlugin", "Raw messages: " + rawMessages?.size)
        if (!rawMessages.isNullOrEmpty()) {
            // Only the first message and its first record are read.
            val message = rawMessages[0] as NdefMessage
            if (message.records == null || message.records.isEmpty()) {
                return
            }
            val record = message.records[0]
            if (record.toUri() != null) {
                Log.d("NFCPlugin", "URI detected " + record.toUri())
                val call = bridge.getSavedCall(callId)
                if(call != null) {
                    val result = JSObject()
                    result.put("url", record.toUri().toString())
                    call.resolve(result)
                    bridge.releaseCall(callId)
                }
            } else {
                val payload: String = record.payload.contentToString()
                Log.d("NFCPlugin", "Payload $payload")
            }
        }
    }
}
