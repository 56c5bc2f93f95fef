/*
 * Passes web calls through to widget storage and to the home-screen widget provider. setItem,
 * removeItem and reloadWidgets write into a SharedPreferences file named by the caller's group.
 * The reload, pin and remove methods send broadcasts to a provider class that is looked up by name
 * at run time. reloadWidgets stores the cards string before broadcasting. A missing required
 * argument rejects the call before anything is written or sent.
 */
package com.cynelin.capacitor.widgetsbridge

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "WidgetsBridge")
class WidgetsBridgePlugin : Plugin() {
    @PluginMethod()
    fun setItem(call: PluginCall) {
        val jsKey: String = call.getString("key") ?: run {
            call.reject("Key must be provided")
            return
        }
        val jsValue: String = call.getString("value") ?: run {
            call.reject("Value must be provided")
            return
        }
        val jsGroup: String = call.getString("group") ?: run {
            call.reject("Group must be provided")
            return
        }

        // The group string becomes the preferences file name, so each group is a separate file;
        // apply writes in the background and the call resolves at once.
        val sharedPreferences = context.getSharedPreferences(jsGroup, Context.MODE_PRIVATE)
        sharedPreferences.edit().putString(jsKey, jsValue).apply()

        val resultObj = JSObject()
        resultObj.put("results", true)

        call.resolve(resultObj)
    }

    @PluginMethod
    fun removeItem(call: PluginCall) {
        val jsKey: String = call.getString("key") ?: run {
            call.reject("Key must be provided")
            return
        }
        val jsGroup: String = call.getString("group") ?: run {
            call.reject("Group must be provided")
            return
        }

        try {
            val sharedPrefs = context.getSharedPreferences(jsGroup, Context.MODE_PRIVATE)
            // A missing key is not an error: the call still resolves with results true plus a
            // message.
            val elementExists = sharedPrefs.contains(jsKey)
            if (!elementExists) {
                val resultObj = JSObject()
                resultObj.put("results", true)
                resultObj.put("message", "Item does not exist or has already been removed")
                call.resolve(resultObj)
                return
            }
            sharedPrefs.edit().remove(jsKey).apply()

            val resultObj = JSObject()
            resultObj.put("results", true)

            call.resolve(resultObj)
        } catch (errMsg: Exception) {
            call.reject("Could not remove item: ${errMsg.message}", errMsg)
        }
    }

    @PluginMethod
    @Throws(ClassNotFoundException::class)
    fun reloadAllTimelines(call: PluginCall) {
        // Class.forName throws ClassNotFoundException if the provider class is absent; the
        // annotation declares this instead of catching it.
        val broadcastIntent = Intent(context, Class.forName("com.cynelin.android.QRCodeWidgetProvider"))
        broadcastIntent.action = "com.cynelin.android.ACTION_REFRESH_WIDGETS"
        context.sendBroadcast (broadcastIntent)

        val resultObj = JSObject()
        resultObj.put("results", true)

        call.resolve(resultObj)
    }

    @PluginMethod
    @Throws(ClassNotFoundException::class)
    fun reloadWidgets(call: PluginCall) {
        val jsCards = call.getString("cards") ?: run {
            call.reject("cards must be provided")
            return
        }
        val jsGroup = call.getString("group") ?: run {
            call.reject("Group must be provided")
            return
        }

        val broadcastIntent = Intent(context, Class.forName("com.cynelin.android.QRCodeWidgetProvider"))
        broadcastIntent.action = "com.cynelin.android.ACTION_REFRESH_WIDGETS"

        val sharedPrefs = context.getSharedPreferences(jsGroup, Context.MODE_PRIVATE)
        // The cards are saved before the broadcast is sent, so they are already stored under the
        // key "cards" when the refresh goes out.
        sharedPrefs.edit().putString("cards", jsCards).apply()

        context.sendBroadcast (broadcastIntent)

        call.resolve()
    }

    @PluginMethod
    fun getCurrentConfigurations(call: PluginCall) {
        // not implemented yet
        call.resolve()
    }

    @PluginMethod
    @Throws(ClassNotFoundException::class)
    fun pinWidgetToHomeScreen(call: PluginCall) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // This is checked first, so an unsupported system rejects the call before the arguments
        // are examined.
        if (!appWidgetManager.isRequestPinAppWidgetSupported) {
            call.reject("The system does not support pinning widgets")
            return
        }

        val jsKey = call.getString("key") ?: run {
            call.reject("Key must be provided")
            return
        }
        val jsValue = call.getString("value") ?: run {
            call.reject("Value must be provided")
            return
        }

        val myProvider = ComponentName(context, Class.forName("com.cynelin.android.QRCodeWidgetProvider"))
        val broadcastIntent = Intent(context, Class.forName("com.cynelin.android.QRCodeWidgetProvider"))
        // The caller's key and value travel as an extra, delivered to the provider with
        // ACTION_ADD_NEW_WIDGET once the system reports that the pin succeeded.
        broadcastIntent.putExtra(jsKey, jsValue)
        broadcastIntent.action = "com.cynelin.android.ACTION_ADD_NEW_WIDGET"
        // Request code 0 with FLAG_UPDATE_CURRENT means each pin request reuses one PendingIntent
        // and replaces its extras, so only the latest key and value are delivered.
        val successCallback = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        try {
            // A false result means the request was not sent, and it is reported as unsupported;
            // IllegalStateException is caught and its message is passed to the caller.
            if (appWidgetManager.requestPinAppWidget(myProvider, null, successCallback)) {
                call.resolve()
                return
            } else {
                call.reject("The system does not support pinning widgets")
                return
            }
        } catch (e: java.lang.IllegalStateException) {
          call.reject(e.message, e)
          return
        }
    }

    @PluginMethod
    @Throws(ClassNotFoundException::class)
    fun removeWidgetData(call: PluginCall) {
        val broadcastIntent = Intent(context, Class.forName("com.cynelin.android.QRCodeWidgetProvider"))
        // Only the action is sent; no key or group goes with it.
        broadcastIntent.action = "com.cynelin.android.ACTION_REMOVE_WIDGET_DATA"
        context.sendBroadcast (broadcastIntent)
        call.resolve()
    }

}
