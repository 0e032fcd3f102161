// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which needs Google Play services
// and can't be had here. The host delivers a push by calling onMessageReceived, and a new token by
// calling onNewToken (here a test or the start does).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {}
  public void onMessageReceived(RemoteMessage message) {}
  @Override public IBinder onBind(Intent intent) { return null; }
}
