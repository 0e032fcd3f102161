/*
 * Turns a push data map into a system notification, or cancels one. For call pushes, it drops any
 * that have expired, are already silenced or carry numbers it cannot parse. Any push is dropped
 * while the app UI is active or pushes are disabled. The rest get a channel chosen by kind and
 * sound setting, plus intents to open the app, and for calls full-screen, answer and decline
 * intents. The notification is then posted, and a sounding call starts PulsCallRinger.
 */
package ru.bridelor.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.Map;

class PulsNotifications {
  static void deliver(Context context, Map<String,String> d) {
    // A missing or bad callId throws and is swallowed, so nothing is cancelled. The id 100_000 +
    // callId matches the one used when the call was posted.
    if("cancel-call".equals(d.get("kind"))) { try { long id = Long.parseLong(d.get("callId")); PulsBackgroundService.silenceCall(id); context.getSystemService(NotificationManager.class).cancel((int)(100_000 + id)); } catch(Exception ignored) {} return; }
    // expires is in epoch seconds. For example, expires 1000 with the clock at 1001 s drops the
    // push. A call without expires defaults to 0 and is always dropped.
    if("call".equals(d.get("kind"))) try { if(Long.parseLong(d.getOrDefault("expires", "0")) < System.currentTimeMillis()/1000) return; } catch(NumberFormatException ignored) { return; }
    // Skips calls that were already silenced locally, for example because they were cancelled or
    // timed out before this push arrived.
    if("call".equals(d.get("kind"))) try { if(PulsCallRinger.isSilenced(Long.parseLong(d.getOrDefault("callId", "0")))) return; } catch(NumberFormatException ignored) { return; }
    if(MainActivity.uiActive(context) || !context.getSharedPreferences("puls_android", Context.MODE_PRIVATE).getBoolean("push_enabled", true)) return;
    // The push is silent if the payload says so or the push_sound preference (on by default) is
    // off.
    String title = d.getOrDefault("title", "Puls"), body = d.getOrDefault("body", "Новое сообщение"), chat = d.getOrDefault("chat", ""); boolean call = "call".equals(d.get("kind")); boolean silent = "true".equals(d.get("silent")) || !context.getSharedPreferences("puls_android", Context.MODE_PRIVATE).getBoolean("push_sound", true);
    // Sound is a fixed channel setting, so each sound mode has its own channel id. The call
    // channel has no sound or vibration, which leaves PulsCallRinger as the only source of
    // ringing.
    NotificationManager manager = context.getSystemService(NotificationManager.class); String channelId = call ? "puls_background_calls_controlled_v2" : silent ? "puls_messages_silent_v1" : "puls_messages_system_v1";
    NotificationChannel channel = new NotificationChannel(channelId, call ? "Входящие звонки Puls" : silent ? "Сообщения Puls без звука" : "Сообщения Puls", NotificationManager.IMPORTANCE_HIGH); if(silent || call) { channel.setSound(null, null); channel.enableVibration(false); } else channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()); manager.createNotificationChannel(channel);
    // The chat extra tells MainActivity which chat to open. It is empty when the payload has no
    // chat.
    Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("chat", chat);
    // An unparsable callId stays 0, and a call with id 0 gets no call actions, no full-screen
    // intent and no ringing.
    long callId = 0; try { callId = Long.parseLong(d.getOrDefault("callId", "0")); } catch(NumberFormatException ignored) {}
    // Chat notifications are keyed by chat.hashCode, so each one replaces the last for that chat.
    // Request codes are kept distinct per call: call 7 gives content 100_007, full screen 300_007,
    // answer 14 and decline 15. Ringing starts only after notify succeeds. A SecurityException
    // skips it.
    int notificationId = call ? (int)(100_000 + callId) : chat.hashCode(); Notification.Builder notification = new Notification.Builder(context, channelId).setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setAutoCancel(true).setContentIntent(PendingIntent.getActivity(context, notificationId, open, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE)); if(call && callId > 0) { notification.setCategory(Notification.CATEGORY_CALL).setTimeoutAfter(60_000); PendingIntent full = PendingIntent.getActivity(context, (int)(300_000 + callId), new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("callId", callId).putExtra("incomingCallScreen", true), PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); if(Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent()) notification.setFullScreenIntent(full, true); for(String action : new String[]{"answer","decline"}) { Intent a=new Intent(context,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("callId",callId).putExtra("callAction",action); PendingIntent pending=PendingIntent.getActivity(context,(int)(callId*2+(action.equals("answer")?0:1)),a,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); notification.addAction(new Notification.Action.Builder(R.drawable.ic_notification,action.equals("answer")?"Ответить":"Отклонить",pending).build()); } } notification.setOnlyAlertOnce(true); try { manager.notify(notificationId, notification.build()); if(call && !silent && callId > 0) PulsCallRinger.start(context, false, 1f, callId); } catch(SecurityException ignored) {}
  }
}
