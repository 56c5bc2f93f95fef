/*
 * Binds the compact QR code widget layout, which needs only the QR image inside a LinearLayout
 * root. inflate loads the small layout and passes its root to bind. bind requires the
 * qrCodeImageView child and throws a NullPointerException naming that ID when it is absent.
 */
package com.cynelin.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cynelin.android.R;

public final class QrcodeWidgetLayoutSmallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView qrCodeImageView;

  @NonNull
  public final LinearLayout widgetContainer;

  private QrcodeWidgetLayoutSmallBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView qrCodeImageView, @NonNull LinearLayout widgetContainer) {
    this.rootView = rootView;
    this.qrCodeImageView = qrCodeImageView;
    this.widgetContainer = widgetContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QrcodeWidgetLayoutSmallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QrcodeWidgetLayoutSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent throws at addView. With false, parent only informs
    // the layout params.
    View root = inflater.inflate(R.layout.qrcode_widget_layout_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QrcodeWidgetLayoutSmallBinding bind(@NonNull View rootView) {
    int id;
    // With one required child, the only ID a break can leave in id is R.id.qrCodeImageView.
    missingId: {
      id = R.id.qrCodeImageView;
      ImageView qrCodeImageView = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeImageView == null) {
        break missingId;
      }

      // The root is cast rather than found, so a layout whose root is not a LinearLayout fails
      // with ClassCastException.
      LinearLayout widgetContainer = (LinearLayout) rootView;

      return new QrcodeWidgetLayoutSmallBinding((LinearLayout) rootView, qrCodeImageView,
          widgetContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
