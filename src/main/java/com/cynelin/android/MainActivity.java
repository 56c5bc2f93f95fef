/*
 * Runs the bridge activity and cancels stored legacy notifications on every creation.
 */
package com.cynelin.android;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LegacyNotificationCleaner.removeLegacyNotifications(this);
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Emptying the bundle means a re-created activity receives no saved state.
    outState.clear();
  }
}
