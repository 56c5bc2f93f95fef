/*
 * Gives typed access to the views of the preview variant of the QR code widget layout, which must
 * contain the same seven child IDs as the full widget layout. inflate loads the preview layout,
 * adds it to parent only when asked, and passes the root to bind. bind resolves the children one
 * at a time. It either returns a fully populated holder or throws a NullPointerException naming
 * the first ID not found. Because widgetContainer is the root cast to LinearLayout, it and getRoot
 * return the same view.
 */
package com.cynelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynelin.android.R;

public final class QrcodeWidgetLayoutPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cardName;

  @NonNull
  public final LinearLayout detailsContainer;

  @NonNull
  public final TextView jobDescription;

  @NonNull
  public final ImageButton moreButton;

  @NonNull
  public final ImageView qrCodeImageView;

  @NonNull
  public final LinearLayout qrExtendedView;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final LinearLayout widgetContainer;

  private QrcodeWidgetLayoutPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView cardName, @NonNull LinearLayout detailsContainer,
      @NonNull TextView jobDescription, @NonNull ImageButton moreButton,
      @NonNull ImageView qrCodeImageView, @NonNull LinearLayout qrExtendedView,
      @NonNull Button shareButton, @NonNull LinearLayout widgetContainer) {
    this.rootView = rootView;
    this.cardName = cardName;
    this.detailsContainer = detailsContainer;
    this.jobDescription = jobDescription;
    this.moreButton = moreButton;
    this.qrCodeImageView = qrCodeImageView;
    this.qrExtendedView = qrExtendedView;
    this.shareButton = shareButton;
    this.widgetContainer = widgetContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QrcodeWidgetLayoutPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attachment, leaving the caller to add the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QrcodeWidgetLayoutPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.qrcode_widget_layout_preview, parent, false);
    // Attachment is done here rather than by the inflater, so bind always receives the inflated
    // layout root, not the parent that inflating with attachment would return.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrcodeWidgetLayoutPreviewBinding bind(@NonNull View rootView) {
    int id;
    // Each check stores the ID before searching, so when a lookup returns null and breaks out, id
    // still identifies the absent view. findChildViewById searches below rootView, so a view with
    // that ID elsewhere in the window counts as missing.
    missingId: {
      id = R.id.cardName;
      TextView cardName = ViewBindings.findChildViewById(rootView, id);
      if (cardName == null) {
        break missingId;
      }

      id = R.id.detailsContainer;
      LinearLayout detailsContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailsContainer == null) {
        break missingId;
      }

      id = R.id.jobDescription;
      TextView jobDescription = ViewBindings.findChildViewById(rootView, id);
      if (jobDescription == null) {
        break missingId;
      }

      id = R.id.moreButton;
      ImageButton moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.qrCodeImageView;
      ImageView qrCodeImageView = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeImageView == null) {
        break missingId;
      }

      id = R.id.qrExtendedView;
      LinearLayout qrExtendedView = ViewBindings.findChildViewById(rootView, id);
      if (qrExtendedView == null) {
        break missingId;
      }

      id = R.id.shareButton;
      Button shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      LinearLayout widgetContainer = (LinearLayout) rootView;

      // rootView is cast twice, once here for the root field and once above for widgetContainer.
      // Both name the same object.
      return new QrcodeWidgetLayoutPreviewBinding((LinearLayout) rootView, cardName,
          detailsContainer, jobDescription, moreButton, qrCodeImageView, qrExtendedView, shareButton,
          widgetContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name. For example, a layout lacking the share button
    // reports the shareButton ID's name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
