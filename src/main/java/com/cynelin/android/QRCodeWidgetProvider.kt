/*
 * Draws home-screen widgets that show a card's QR image, name and job line, and handles taps on
 * them. updateAppWidget is the single drawing path: it reads the card JSON for a widget id,
 * falling back to a shared key and then to a placeholder. It fills the views with
 * insertDataIntoWidget, attaches taps with createClickIntents, and then pushes the RemoteViews.
 * The provider sends both system callbacks and custom broadcasts into that path. The top-level
 * newWidgetId is shared between onUpdate and onReceive and marks which newly added widget may take
 * the card carried by the add-new-widget broadcast, so onUpdate must set it before that broadcast
 * arrives.
 */
package com.cynelin.android

import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_MUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.TypedValue
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.RemoteViews
import com.google.gson.Gson

/**
 * The share and more buttons broadcast these actions back to this provider, where onReceive
 * matches them.
 */
const val shareCardAction = "com.cynelin.android.ACTION_SHARE_CARD"
const val moreAction = "com.cynelin.android.ACTION_MORE"
/**
 * A value of -1 means no widget is waiting for a card. onUpdate sets it, a single-id update for
 * another widget clears it, and the add-new-widget branch reads it.
 */
var newWidgetId = -1

/**
 * A null widgetView selects the default layout and a null appWidgetManager is fetched with
 * getInstance, so broadcast handlers can pass null for both.
 */
fun updateAppWidget(
    context: Context,
    appWidgetManager: AppWidgetManager?,
    appWidgetId: Int,
    widgetView: RemoteViews?
) {
    var widgetRemoteView = widgetView ?: RemoteViews(context.packageName, R.layout.qrcode_widget_layout)
    val widgetManager = appWidgetManager ?: AppWidgetManager.getInstance(context)
    // The per-widget key is tried first and then the shared "cardDetails" key. For example, widget
    // 42 with no "cardDetails_42" shows the shared card.
    val widgetCardDetails = loadPref(context, "cardDetails_$appWidgetId") ?: loadPref(context, "cardDetails")

    if(widgetCardDetails != null) {
        val cardDetails: CardDetails = getCardDetails(widgetCardDetails)
        insertDataIntoWidget(cardDetails, widgetRemoteView)
        createClickIntents(context, widgetRemoteView, cardDetails.shareUrl, cardDetails.id)
    } else {
        // The placeholder renders as "Your Name" and "Position at Company". Its id is empty, so no
        // card deep link is built.
        val placeholderCardDetails = CardDetails(firstName = "Your", lastName = "Name", companyName = "Company", title = "Position")
        insertDataIntoWidget(placeholderCardDetails, widgetRemoteView)
        createClickIntents(context, widgetRemoteView, placeholderCardDetails.shareUrl, placeholderCardDetails.id)
    }

    widgetManager.updateAppWidget(appWidgetId, widgetRemoteView)
}

/**
 * Gson throws on malformed JSON. Keys missing from the JSON keep the constructor defaults.
 */
fun getCardDetails(jsonString: String): CardDetails {
    val gson = Gson()
    return gson.fromJson(jsonString, CardDetails::class.java)
}

/**
 * Only sets image, text and visibility. Click targets are set separately by createClickIntents.
 */
fun insertDataIntoWidget(cardDetails: CardDetails, remoteViews: RemoteViews) {
    // QR Code
  val base64EncodedQRCode = cardDetails.base64QRCode
  if (base64EncodedQRCode.isNotEmpty()) {
    // Base64.decode throws IllegalArgumentException on malformed input. BitmapFactory returns null
    // when the bytes are not an image.
    val qrCodeByteArray = Base64.decode(base64EncodedQRCode, Base64.DEFAULT)
    val decodedQRCode = BitmapFactory.decodeByteArray(qrCodeByteArray, 0, qrCodeByteArray.size)
    remoteViews.setImageViewBitmap(R.id.qrCodeImageView, decodedQRCode)
  } else {
    // An empty QR string shows the bundled preview image instead.
    remoteViews.setImageViewResource(R.id.qrCodeImageView, R.drawable.preview_qr)
  }

  // Card Name
  val cardNameValue = getFullName(cardDetails)
  val jobDescriptionValue = getJobDescription(cardDetails)
  // Empty text hides the view; a text shows it again, as the host may reuse an earlier draw's views.
  if(cardNameValue.isNotEmpty()) {
    remoteViews.setTextViewText(R.id.cardName, cardNameValue)
    remoteViews.setViewVisibility(R.id.cardName, VISIBLE)
  } else {
    remoteViews.setViewVisibility(R.id.cardName, GONE)
  }

  // Job Description
  if(jobDescriptionValue.isNotEmpty()) {
    remoteViews.setTextViewText(R.id.jobDescription, jobDescriptionValue)
    remoteViews.setViewVisibility(R.id.jobDescription, VISIBLE)
  } else {
    remoteViews.setViewVisibility(R.id.jobDescription, GONE)
  }
}

/**
 * Joins the non-empty name parts with single spaces. First "Ana" and last "Ruiz" give "Ana Ruiz",
 * and first "Ana" alone gives "Ana " with a trailing space. All parts empty gives "", which hides
 * the view.
 */
fun getFullName(cardDetails: CardDetails): String {
  val fullNameBuilder = StringBuilder()

  if(cardDetails.firstName.isNotEmpty()) {
    fullNameBuilder.append(cardDetails.firstName)
    fullNameBuilder.append(" ")
  }

  if(cardDetails.middleName.isNotEmpty()) {
    fullNameBuilder.append(cardDetails.middleName)
    fullNameBuilder.append(" ")
  }


  if(cardDetails.lastName.isNotEmpty()) {
    fullNameBuilder.append(cardDetails.lastName)
  }

  return fullNameBuilder.toString()
}

/**
 * Title "CTO" with company "Acme" gives "CTO at Acme", company alone gives "Acme", and title alone
 * gives "CTO ".
 */
fun getJobDescription(cardDetails: CardDetails): String {
  val jobDescriptionBuilder = StringBuilder()

  if(cardDetails.title.isNotEmpty()) {
    jobDescriptionBuilder.append(cardDetails.title)
    jobDescriptionBuilder.append(" ")
  }

  if(cardDetails.companyName.isNotEmpty()) {

    if(cardDetails.title.isEmpty()) {
      jobDescriptionBuilder.append(cardDetails.companyName)
    } else {
      jobDescriptionBuilder.append("at ")
      jobDescriptionBuilder.append(cardDetails.companyName)
    }
  }

  return jobDescriptionBuilder.toString()
}

/**
 * Binds three targets: share and more broadcast to this provider, and a tap anywhere else on the
 * widget opens MainActivity.
 */
fun createClickIntents(context: Context, views: RemoteViews, shareUrl: String, cardId: String) {
  // Share button intent
  val shareIntent = Intent(context, QRCodeWidgetProvider::class.java)
  shareIntent.putExtra("shareUrl", shareUrl)
  shareIntent.action = shareCardAction
  // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the latest
  // shareUrl is delivered.
  val sharePendingIntent = PendingIntent.getBroadcast(context, getPendingIntentRequestCode(context), shareIntent, FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE)

  // More button intent
  val moreIntent = Intent(context, QRCodeWidgetProvider::class.java)
  moreIntent.action = moreAction;
  moreIntent.putExtra("cardId", cardId)
  val morePendingIntent = PendingIntent.getBroadcast(context, getPendingIntentRequestCode(context), moreIntent, FLAG_UPDATE_CURRENT or FLAG_MUTABLE)

  views.setOnClickPendingIntent(R.id.shareButton, sharePendingIntent)
  views.setOnClickPendingIntent(R.id.moreButton, morePendingIntent)

  // Rest of the widget intent
  val deepLinkToCard = if(cardId.isNotEmpty()) "cynelin://cynelin/bizcard?cardId=$cardId" else ""
  val intent = Intent(context, MainActivity::class.java)
  intent.action = Intent.ACTION_VIEW;
  intent.data = Uri.parse(deepLinkToCard)
  // Opens MainActivity with ACTION_VIEW and the deep link as its data.
  val navigateNativeIntent = PendingIntent.getActivity(context, 0, intent, FLAG_IMMUTABLE)
  views.setOnClickPendingIntent(R.id.widgetContainer, navigateNativeIntent)
}

/**
 * Implementation of App Widget functionality.
 */
class QRCodeWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    // There may be multiple widgets, active in this case onUpdate should trigger for all of them
    val widgetComponent = ComponentName(context, QRCodeWidgetProvider::class.java)
    // These are all of this provider's widget ids, not only the ones being updated.
    val activeWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)

    // If onUpdate is triggered just for one widget without a card of its own, it's a new widget
    if(appWidgetIds.size == 1) {
      // Get the last widget to ensure that it's the first widget of it's kind ( So that it can have fresh state )
      val lastActiveWidgetId = activeWidgetIds.get(activeWidgetIds.size - 1)

      if(lastActiveWidgetId == appWidgetIds[0]) {
        // A widget counts as new only if it has no saved card. For example, with active ids [3,
        // 7], an update for [7] and no "cardDetails_7", newWidgetId becomes 7. An existing widget
        // that is redrawn resets the value to -1 so it cannot take an incoming card.
        newWidgetId = if(loadPref(context, "cardDetails_$lastActiveWidgetId") == null) lastActiveWidgetId else -1
      }
    }
    // update active widgets
    appWidgetIds.forEach { widgetId ->
      updateAppWidget(context, appWidgetManager, widgetId, null)
    }
  }

  override fun onEnabled(context: Context) {
    // Enter relevant functionality for when the first widget is created
  }

  // App widgets can be resized on some launcher.
  override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)

    if(newOptions != null && context != null) {
      // The minimum width is in dp, as reported in the widget's options.
      val minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
      var views = RemoteViews(context.packageName, R.layout.qrcode_widget_layout)
      // Decreasing the width will adjust the views for the correct sizes
      if (minWidth < 3 * 100) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          views.setViewLayoutWidth(R.id.widgetContainer, 155f, TypedValue.COMPLEX_UNIT_DIP)
          views.setViewVisibility(R.id.qrExtendedView, GONE)
        } else {
          views = RemoteViews(context.packageName, R.layout.qrcode_widget_layout_small);
        }
      } else {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          // The wide form restores 329 dp and shows the extended QR view again.
          views.setViewLayoutWidth(R.id.widgetContainer, 329f, TypedValue.COMPLEX_UNIT_DIP)
          views.setViewVisibility(R.id.qrExtendedView, VISIBLE)
        } else {
          views = RemoteViews(context.packageName, R.layout.qrcode_widget_layout);
        }
      }

      if (appWidgetManager != null) {
        // The resized views are passed on so that card data is written into them rather than into
        // a fresh default layout.
        updateAppWidget(context,appWidgetManager, appWidgetId, views);
      }
    }
  }

  override fun onReceive(context: Context, intent: Intent) {
    // super.onReceive dispatches standard actions such as update to onUpdate first. So for
    // ACTION_APPWIDGET_UPDATE, onUpdate has already set newWidgetId before the check below.
    super.onReceive(context, intent)
    val extras = intent.extras

    if(intent.action?.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) == true) {
      if(extras != null) {
        for (key in extras.keySet()) {
          if(key == AppWidgetManager.EXTRA_APPWIDGET_IDS) {
            val appWidgetIds = extras.getIntArray(key)!!

            if(appWidgetIds.size == 1) {
              // A single-id update for any widget other than the pending one cancels the pending
              // claim.
              if(appWidgetIds[0] != newWidgetId) {
                // newWidgetId = -1 to indicate that intent.action ADD NEW WIDGET SHOULD NOT RUN
                newWidgetId = -1;
              }
            }
          }
        }
      }
    } else if(intent.action?.equals("com.cynelin.android.ACTION_ADD_NEW_WIDGET") == true) {
      // Acts only while a new widget is pending. The card JSON from the "newWidgetCardDetails"
      // extra is saved under that widget's key and the widget is redrawn.
      if(newWidgetId != -1 && extras != null) {
        for (key in extras.keySet()) {
          if(key == "newWidgetCardDetails") {
            val newWidgetCardData = extras.getString(key)
            val newWidgetIdPref = "cardDetails_$newWidgetId"

            if(newWidgetCardData != null) {
              // Associate a CardDetails object to the newWidgetId
              savePref(context, newWidgetIdPref, newWidgetCardData)
              // Update UI for new added widget
              updateAppWidget(context, null, newWidgetId, null)
            }

          }
        }
      }
    } else if (intent.action?.equals("com.cynelin.android.ACTION_REFRESH_WIDGETS") == true) {
      val appWidgetManager = AppWidgetManager.getInstance(context)
      // Get all active widgets of this provider
      val widgetComponent = ComponentName(context, QRCodeWidgetProvider::class.java)
      val widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)
      // The "cards" value holds a JSON array of updated cards.
      val cardsList = loadPref(context, "cards")

      if(cardsList != null) {
        val gson = Gson()
        // Get stringified card objects and create array
        val cards = gson.fromJson(cardsList, Array<CardDetails>::class.java)
        val cardsArr = cards.toList()

        // Loop over all active widgets
        for(activeWidgetId in widgetIds) {
          // for all cards
          for(card in cardsArr) {
            val cardUpdateId = card.id
            // Cards are matched by id. If widget 5 stores id "a" and the list has an "a" with a
            // new title, "cardDetails_5" is overwritten with the list's version.
            val widgetCardPref = loadPref(context, "cardDetails_$activeWidgetId")
            if(widgetCardPref != null) {
              val widgetCard = gson.fromJson(widgetCardPref, CardDetails::class.java)
              if(cardUpdateId == widgetCard.id) {
                // Update the current widget's cardDetails
                val widgetCardToStore = "cardDetails_$activeWidgetId"
                val cardDetailsStringified = gson.toJson(card)
                savePref(context, widgetCardToStore, cardDetailsStringified)
              }
            }
          }

          // and remove the list pref
          deletePref(context, "cards")
        }
      }

      // Every active widget is redrawn, even when there was no "cards" list.
      widgetIds.forEach { widgetId ->
        updateAppWidget(context, appWidgetManager, widgetId, null)
      }
    } else if (intent.action?.equals(shareCardAction) == true) {
      // This is the URL that createClickIntents put on the share button's intent.
      val shareUrl = intent.getStringExtra("shareUrl")

      val shareIntent = Intent()
      shareIntent.action = Intent.ACTION_SEND
      // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
      // context, not from an activity.
      shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl)
      shareIntent.type = "text/plain"
      // Sends the URL as plain text through ACTION_SEND.
      context.startActivity(shareIntent, null)
    } else if ( intent.action?.equals(moreAction) == true) {
      val cardId = intent.getStringExtra("cardId")
      // The more=true parameter distinguishes this link from the plain card link bound to the
      // widget body.
      val deepLinkToMore = "cynelin://cynelin/bizcard?cardId=$cardId&more=true"

      // This local intent shadows the received one from here on.
      val intent = Intent(context, MainActivity::class.java)
      intent.action = Intent.ACTION_VIEW;
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      intent.data = Uri.parse(deepLinkToMore)
      context.startActivity(intent)
    } else if (intent.action?.equals("com.cynelin.android.ACTION_REMOVE_WIDGET_DATA") == true) {
      val appWidgetManager = AppWidgetManager.getInstance(context)
      // Get all active widgets of this provider
      val widgetComponent = ComponentName(context, QRCodeWidgetProvider::class.java)
      val widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)

      // No redraw follows, so widgets keep their current views until the next update. Then they
      // fall back to the shared card or the placeholder.
      for(activeWidgetId in widgetIds) {
        // Remove the stored card details of each widget
        deletePref(context, "cardDetails_$activeWidgetId")
      }
    }
  }

  // On widget removal, remove the stored card details of each removed widget
  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    // Each removed widget's own card key is deleted.
    appWidgetIds.forEach { deletePref(context, "cardDetails_$it") }
  }

  // On last widget removal trigger
  override fun onDisabled(context: Context) {
    // Per-widget keys are cleared in onDeleted, so only the shared fallback key is left to delete
    // here.
    deletePref(context, "cardDetails")
  }
}
