/*
 * When Firebase refreshes the instance token, this service is passed as context to App's
 * conditional token sender.
 */
package id.allatro.android.services;

import com.google.firebase.iid.FirebaseInstanceIdService;

import id.allatro.android.core.App;

public class FirebaseInstanceService extends FirebaseInstanceIdService {
  @Override
  public void onTokenRefresh() {
    App.Companion.sendFCMTokenIfNeeded(this);
  }
}
