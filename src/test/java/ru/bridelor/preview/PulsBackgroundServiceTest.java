/*
 * Runs the real PulsBackgroundService against PulsServer on loopback, signed in through the prefs
 * that signIn writes before each test. The service polls and listens on its own threads, so the
 * tests wait with await or fixed sleeps instead of stepping loopers. ShadowSystemClock moves the
 * clock that decides when the next poll is due, and the tests use it to make one poll come without
 * waiting five real seconds.
 */
package ru.bridelor.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** The background service against the messenger server's stand-in, signed in as user 1. */
public class PulsBackgroundServiceTest extends PulsTest {
  /**
   * Messages sent as ME count as the user's own and raise no alert; any other sender id, such as
   * ANNA, counts as someone else.
   */
  static final long ME = 1, ANNA = 2;
  PulsServer server;
  ServiceController<PulsBackgroundService> service;

  @Before public void signIn() throws IOException {
    // The server accepts only this exact cookie, which is why the stored background_cookie below
    // holds the same value.
    server = new PulsServer("sid=me", ME);
    server.chat(10, "Анна", false, false);
    prefs().edit().putString("background_server", server.url()).putString("background_cookie", "sid=me").putLong("background_user", ME).apply();
  }

  @After public void stop() throws IOException { if(service != null) service.destroy(); server.close(); }

  /** Creates the service and waits for its first poll, which sets the reaction cursor. */
  void start() throws InterruptedException {
    service = Robolectric.buildService(PulsBackgroundService.class).create();
    // The cursor key includes the user id; it first appears when the first poll has finished.
    await("first poll", () -> prefs().contains("reaction_cursor_" + ME));
    settle();
  }

  /** The tick that polled takes the poll's time just after storing its results. */
  static void settle() throws InterruptedException { Thread.sleep(300); }

  Notification awaitAlert(int id) throws InterruptedException { await("alert " + id, () -> notification(id) != null); return notification(id); }

  /**
   * This is the same id scheme that message notifications use, the hashCode of the chat id's
   * decimal string.
   */
  static int chat(long id) { return String.valueOf(id).hashCode(); }

  /** Time enough for a poll that must not come. */
  static void quiet() throws InterruptedException { Thread.sleep(1500); }

  @Test public void newMessagesAreAlertedOncePerChat() throws Exception {
    // Each chat covers one rule: chat 11's last message is the user's own, chat 12 is read, chat
    // 13 is encrypted, chat 14 has an empty body and chat 15 is muted.
    server.chat(11, "Свои", false, false); server.message(11, ME, "я");
    server.chat(12, "Прочитан", false, false); server.message(12, ANNA, "старое"); server.read(12);
    server.chat(13, "Тайный", false, true); server.message(13, ANNA, "секрет");
    server.chat(14, "Пустой", false, false); server.message(14, ANNA, "");
    server.chat(15, "Тихий", true, false); server.message(15, ANNA, "тсс");
    server.message(10, ANNA, "Привет");
    start();
    Notification alert = awaitAlert(chat(10));
    assertEquals("Анна", text(alert, Notification.EXTRA_TITLE));
    assertEquals("Привет", text(alert, Notification.EXTRA_TEXT));
    assertEquals("puls_messages_system_v1", alert.getChannelId());
    assertEquals("Новое зашифрованное сообщение", text(notification(chat(13)), Notification.EXTRA_TEXT));
    assertEquals("Новое сообщение", text(notification(chat(14)), Notification.EXTRA_TEXT));
    assertEquals("puls_messages_silent_v1", notification(chat(15)).getChannelId());
    assertNull("own message", notification(chat(11)));
    assertNull("read chat", notification(chat(12)));
    // Only chat 13 changes after the alerts are cleared, so it alone must be alerted again and the
    // unchanged chats stay quiet.
    manager.cancelAll();
    server.message(13, ANNA, "ещё");
    awaitAlert(chat(13));
    assertNull("already alerted", notification(chat(10)));
    assertNull(notification(chat(15)));
  }

  @Test public void reactionsAreAlertedAfterTheFirstPollExceptInMutedChats() throws Exception {
    server.chat(15, "Тихий", true, false);
    // 120 notices is more than the server's page of 100, so a cursor of 120 shows that the first
    // poll jumped to latest instead of paging.
    for(int i = 0; i < 120; i++) server.react(10, "Борис", "👍");
    start();
    assertEquals("the first poll skips to the latest notice", 120, prefs().getLong("reaction_cursor_" + ME, -1));
    assertNull("the first poll only sets the cursor", notification(chat(10)));
    server.react(15, "Борис", "👎");
    server.react(10, "Вика", "❤");
    Notification alert = awaitAlert(chat(10));
    assertEquals("Вика", text(alert, Notification.EXTRA_TITLE));
    assertEquals("❤ — реакция на ваше сообщение", text(alert, Notification.EXTRA_TEXT));
    assertNull("muted chat", notification(chat(15)));
  }

  @Test public void aFullPageOfReactionsAdvancesToItsLastId() throws Exception {
    // Events are off, so only the clock makes polls come; a stored cursor of 0 means this is not a
    // first poll, so the service pages from 0 instead of jumping to latest.
    server.events(false);
    server.chat(15, "Тихий", true, false);
    for(int i = 0; i < 150; i++) server.react(15, "Борис", "👍");
    prefs().edit().putLong("reaction_cursor_" + ME, 0).apply();
    service = Robolectric.buildService(PulsBackgroundService.class).create();
    // The server returns at most 100 notices after the cursor, ids 1 to 100, so the first poll
    // ends at 100 and the next one reaches 150.
    await("first page", () -> prefs().getLong("reaction_cursor_" + ME, 0) == 100);
    settle();
    // Five seconds is the wait after a successful poll, so this makes exactly one more poll due.
    ShadowSystemClock.advanceBy(5, TimeUnit.SECONDS);
    await("second page", () -> prefs().getLong("reaction_cursor_" + ME, 0) == 150);
  }

  @Test public void anIncomingCallRingsUntilHungUp() throws Exception {
    start();
    server.call(7, "Вера");
    Notification call = awaitAlert(100007);
    assertEquals("Вера", text(call, Notification.EXTRA_TITLE));
    assertEquals("puls_background_calls_controlled_v2", call.getChannelId());
    assertEquals(2, call.actions.length);
    assertNotNull(call.fullScreenIntent);
    await("ringing", this::ringing);
    // Ending the call reaches the service over the socket, and it must remove the notification and
    // stop the ring.
    server.hangUp(7);
    await("hung up", () -> notification(100007) == null && !ringing());
  }

  @Test public void callRingingEndsAfterAMinuteAndHonoursSoundAndTheAppInFront() throws Exception {
    start();
    server.call(8, "Вера");
    await("ringing", this::ringing);
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
    assertFalse("a minute on, the ring ends", ringing());
    server.hangUp(8);
    // The player count so far is the baseline: a call that rings nothing creates no new player.
    int players = this.players.size();
    prefs().edit().putBoolean("push_sound", false).apply();
    server.call(9, "Вера");
    awaitAlert(100009);
    server.hangUp(9);
    await("hung up", () -> notification(100009) == null);
    assertEquals("sound off rings nothing", players, this.players.size());
    prefs().edit().putBoolean("push_sound", true).apply();
    // With the activity launched the app is in front on an interactive screen, so the service
    // leaves the call to the page: no notification and no player.
    launch(new Intent(Intent.ACTION_MAIN, Uri.parse(server.url())));
    server.call(3, "Вера");
    // The expected result is that nothing happens, so a fixed wait replaces await.
    quiet();
    assertNull("the app in front rings itself", notification(100003));
    assertEquals(players, this.players.size());
  }

  @Test public void eventsPollAtOnceAndTheSocketReconnects() throws Exception {
    start();
    server.message(10, ANNA, "раз");
    awaitAlert(chat(10));
    server.events(false);
    // The socket is closed and then allowed again; the clock does not move, so the chat 11 alert
    // can only come through a reopened socket.
    server.events(true);
    server.chat(11, "Борис", false, false);
    server.message(11, 3, "два");
    awaitAlert(chat(11));
  }

  @Test public void withoutEventsTheServicePollsEveryFiveSeconds() throws Exception {
    server.events(false);
    start();
    server.message(10, ANNA, "раз");
    // Four seconds is short of the five-second poll wait, and quiet gives the threads time to
    // prove that no poll came; one more second makes the poll due.
    ShadowSystemClock.advanceBy(4, TimeUnit.SECONDS);
    quiet();
    assertNull(notification(chat(10)));
    ShadowSystemClock.advanceBy(1, TimeUnit.SECONDS);
    awaitAlert(chat(10));
  }

  @Test public void anExpiredSessionRemovesTheCookieAndStopsTheService() throws Exception {
    start();
    // After expiry every request gets a 401 and the socket is closed, so the poll made due by the
    // five-second step is the one that removes the cookie.
    server.expire();
    ShadowSystemClock.advanceBy(5, TimeUnit.SECONDS);
    await("stopped", () -> !prefs().contains("background_cookie") && shadowOf(service.get()).isStoppedBySelf());
  }

  @Test public void aCallPushRefreshesTheCalls() throws Exception {
    // Events are off and the clock is not moved, so the alert shows that the call push itself made
    // the service poll.
    server.events(false);
    start();
    server.message(10, ANNA, "пока звонил");
    push("kind", "call", "callId", "61", "expires", callExpiry(), "title", "Вера");
    awaitAlert(chat(10));
  }
}
