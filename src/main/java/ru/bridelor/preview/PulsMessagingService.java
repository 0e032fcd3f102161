/*
 * Stores each new messaging token in the puls_android preferences and hands each data payload to
 * PulsNotifications. For call and cancel-call payloads it then asks the background service to
 * refresh calls.
 */
package ru.bridelor.preview;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PulsMessagingService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) { getSharedPreferences("puls_android", MODE_PRIVATE).edit().putString("fcm_token", token).apply(); }
  @Override public void onMessageReceived(RemoteMessage message) {
    PulsNotifications.deliver(this, message.getData());
    if("call".equals(message.getData().get("kind")) || "cancel-call".equals(message.getData().get("kind"))) PulsBackgroundService.refreshCalls();
  }
}
