/*
 * Delivers pushes by calling onMessageReceived on a newly built PulsMessagingService each time, so
 * whatever must carry over between pushes, such as a silenced call, outlives any one service
 * instance. The tests check which notification, channel and ringing each kind of push produces.
 */
package ru.bridelor.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PulsMessagingServiceTest extends PulsTest {
  @Test public void tokenReachesThePageAndPushesPostTheirAlerts() {
    // The token is saved where the bridge's pushToken reads it, so the page gets it with no
    // network round trip.
    Robolectric.buildService(PulsMessagingService.class).create().get().onNewToken("tok-1");
    ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_MAIN, Uri.parse("http://127.0.0.1:8080")));
    assertEquals("tok-1", bridge(c.get()).pushToken());
    // Paused, the activity is not in front, so the pushes below post their alerts.
    c.pause();
    push("kind", "message", "chat", "4", "title", "Анна", "body", "Привет");
    Notification message = notification("4".hashCode());
    assertEquals("Анна", text(message, Notification.EXTRA_TITLE));
    assertEquals("Привет", text(message, Notification.EXTRA_TEXT));
    assertEquals("puls_messages_system_v1", message.getChannelId());
    push("kind", "call", "callId", "51", "expires", callExpiry(), "title", "Вера", "body", "Входящий аудиозвонок");
    assertEquals("puls_background_calls_controlled_v2", notification(100051).getChannelId());
    assertTrue(ringing());
  }

  @Test public void cancelCallSilencesTheCallAndLaterPushesOfItAreDropped() {
    push("kind", "call", "callId", "52", "expires", callExpiry(), "title", "Вера");
    assertTrue(ringing());
    // The cancel must remove notification 100_000 + 52 and stop the ring at once.
    push("kind", "cancel-call", "callId", "52");
    assertNull(notification(100052));
    assertFalse(ringing());
    // A fresh, unexpired push for the same call stays dropped once the call has been silenced.
    push("kind", "call", "callId", "52", "expires", callExpiry(), "title", "Вера");
    assertNull("a silenced call stays silent", notification(100052));
  }

  @Test public void expiredOrMalformedCallPushesAreDropped() {
    // The pushes are expired by one second, missing their expiry, carrying a non-numeric expiry,
    // and carrying a non-numeric call id; the cancel with that id must also post nothing and not
    // ring.
    push("kind", "call", "callId", "53", "expires", String.valueOf(System.currentTimeMillis() / 1000 - 1), "title", "Вера");
    push("kind", "call", "callId", "54", "title", "Вера");
    push("kind", "call", "callId", "55", "expires", "soon", "title", "Вера");
    push("kind", "call", "callId", "x56", "expires", callExpiry(), "title", "Вера");
    push("kind", "cancel-call", "callId", "x56");
    assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    assertFalse(ringing());
  }
}
