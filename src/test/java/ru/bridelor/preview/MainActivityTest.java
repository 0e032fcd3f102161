/*
 * Drives MainActivity through PulsTest's helpers: it launches with or without a data link, reads
 * the URL the WebView last loaded, calls the page bridge directly and sends pushes through the
 * messaging service. The static foreground flag decides whether a push posts anything, so tests
 * that expect notifications pause the activity before pushing. PulsTest clears that flag after
 * each test.
 */
package ru.bridelor.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.view.WindowManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

public class MainActivityTest extends PulsTest {
  static final String SERVER = "http://127.0.0.1:8080";

  @Test public void launchShowsTheLinkedServerAndPostsNothingWhileInFront() {
    ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_MAIN, Uri.parse(SERVER)));
    // A MAIN intent carries none of the extras that show appends, so the loaded URL equals the
    // link exactly.
    assertEquals(SERVER, loaded(c.get()));
    // onCreate starts the service only when both a stored server and a stored cookie are present,
    // and the prefs hold neither here.
    assertNull("no session, no service", shadowOf(app).getNextStartedService());
    // setup() has run onResume, so foreground is true, and the shadow power manager reports an
    // interactive screen.
    assertTrue(MainActivity.uiActive(app));
    push("kind", "message", "chat", "3", "title", "Анна", "body", "Привет");
    assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    // uiActive needs both conditions, so a dark screen alone makes it false; the screen is turned
    // back on first so that the last check tests onPause alone.
    shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
    assertFalse("screen off", MainActivity.uiActive(app));
    shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
    c.pause();
    assertFalse(MainActivity.uiActive(app));
  }

  @Test public void launchWithAStoredSessionShowsItsServerAndStartsTheService() {
    // Both values are non-empty, which is the case onCreate needs before it starts the service.
    prefs().edit().putString("background_server", SERVER).putString("background_cookie", "sid=1").apply();
    // The intent has no data, so show falls back to the stored server.
    assertEquals(SERVER, loaded(launch(new Intent(Intent.ACTION_MAIN)).get()));
    assertEquals(PulsBackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test public void setSessionStartsTheServiceAndAnEmptyCookieSignsOut() throws Exception {
    // The server answers only the exact cookie "sid=1", so the session passed below must carry
    // that value or every poll gets a 401.
    try(PulsServer server = new PulsServer("sid=1", 1)) {
      MainActivity.Bridge page = bridge(launch(new Intent(Intent.ACTION_MAIN, Uri.parse(server.url()))).get());
      page.setSession(server.url(), "sid=1", 1);
      assertEquals(server.url(), prefs().getString("background_server", ""));
      assertEquals("sid=1", prefs().getString("background_cookie", ""));
      assertEquals(1, prefs().getLong("background_user", 0));
      // The service is built from the intent that startBackground queued, the way the system would
      // start it.
      ServiceController<PulsBackgroundService> service = Robolectric.buildService(PulsBackgroundService.class, shadowOf(app).getNextStartedService()).create();
      try {
        assertEquals("Puls подключён", text(shadowOf(service.get()).getLastForegroundNotification(), Notification.EXTRA_TITLE));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // An empty cookie is stored but starts nothing; the service notices on a later tick on its
        // own thread, so the check waits instead of asserting at once.
        page.setSession(server.url(), "", 1);
        await("sign-out stops the service", () -> shadowOf(service.get()).isStoppedBySelf());
      } finally { service.destroy(); }
    }
  }

  @Test public void pushSettingsSilenceOrStopAlerts() {
    ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_MAIN, Uri.parse(SERVER)));
    MainActivity.Bridge page = bridge(c.get());
    // Paused, the activity is no longer in front, so any notification that fails to appear is down
    // to the push settings alone.
    c.pause();
    page.setPush(false, true);
    push("kind", "message", "chat", "3", "title", "Анна", "body", "Привет");
    push("kind", "call", "callId", "11", "expires", callExpiry(), "title", "Вера");
    assertTrue("pushes off post nothing", shadowOf(manager).getAllNotifications().isEmpty());
    // Pushes on but sound off: the message goes to the silent channel, and the call is still
    // posted but plays no ringtone.
    page.setPush(true, false);
    push("kind", "message", "chat", "3", "title", "Анна", "body", "Привет");
    // Message notifications use the chat id string's hashCode as their id; call notifications use
    // 100_000 plus the call id, the same id that show cancels.
    assertEquals("puls_messages_silent_v1", notification("3".hashCode()).getChannelId());
    push("kind", "call", "callId", "12", "expires", callExpiry(), "title", "Вера");
    assertTrue(notification(100012) != null);
    assertFalse("sound off rings nothing", ringing());
  }

  @Test public void notificationTapsAndCallActionsReachThePage() {
    // Only a server is stored and no cookie, so no service starts and the notifications come from
    // the pushes alone.
    prefs().edit().putString("background_server", SERVER).apply();
    ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_MAIN));
    c.pause();
    push("kind", "message", "chat", "5", "title", "Анна", "body", "Привет");
    // The tap's saved intent reaches onNewIntent, and show appends its chat extra to the stored
    // server's URL.
    c.newIntent(shadowOf(notification("5".hashCode()).contentIntent).getSavedIntent());
    assertEquals("5", Uri.parse(loaded(c.get())).getQueryParameter("chat"));
    push("kind", "call", "callId", "21", "expires", callExpiry(), "title", "Вера");
    Notification call = notification(100021);
    assertTrue(ringing());
    // The full-screen intent has no callAction, so show adds the lock-screen flags but leaves the
    // ringing on.
    c.newIntent(shadowOf(call.fullScreenIntent).getSavedIntent());
    Uri page = Uri.parse(loaded(c.get()));
    assertEquals("21", page.getQueryParameter("callId"));
    assertEquals("true", page.getQueryParameter("incomingCallScreen"));
    assertNotEquals(0, c.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    assertTrue("the incoming-call screen still rings", ringing());
    // The second action is decline: its callAction extra makes show silence the call and cancel id
    // 100_000 + 21 before it loads the page.
    c.newIntent(shadowOf(call.actions[1].actionIntent).getSavedIntent());
    page = Uri.parse(loaded(c.get()));
    assertEquals("decline", page.getQueryParameter("callAction"));
    assertEquals("21", page.getQueryParameter("callId"));
    assertFalse(ringing());
    assertNull(notification(100021));
  }

  @Test public void ringbackTicksEveryFiveSecondsUntilStoppedOrAMinutePasses() {
    MainActivity.Bridge page = bridge(launch(new Intent(Intent.ACTION_MAIN, Uri.parse(SERVER))).get());
    // Under Robolectric the test runs on the main thread, so runOnUiThread starts the ringback at
    // once and the first tone has played before any time passes.
    page.startRingback(0.5f);
    assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    page.stopRingback();
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    page.startRingback(0f);
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    assertEquals("level 0 is silent", 2, ShadowToneGenerator.getPlayedTones().size());
    page.startRingback(1f);
    // The ringback is started at full level and left to run for its whole minute; the extra 30
    // seconds that follow must add no tone.
    ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
    int played = ShadowToneGenerator.getPlayedTones().size();
    ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    assertEquals("ends after 60 s", played, ShadowToneGenerator.getPlayedTones().size());
  }

  @Test public void pageRingingOutlivesBackgroundStopsUntilSilenced() {
    MainActivity.Bridge page = bridge(launch(new Intent(Intent.ACTION_MAIN, Uri.parse(SERVER))).get());
    // No service instance exists yet, so controlsRinging is false.
    assertFalse(page.controlsRinging());
    // The true argument selects screen mode, which only silenceCall ends.
    page.startRinging(31, 1f);
    assertTrue(ringing());
    // A stop with false, the background's kind of stop, leaves ringing that the page started in
    // screen mode.
    PulsCallRinger.stop(false);
    assertTrue("a background stop leaves screen ringing", ringing());
    page.silenceCall(31);
    assertFalse(ringing());
    // Creating the service makes controlsRinging true, and destroying it makes it false again.
    ServiceController<PulsBackgroundService> service = Robolectric.buildService(PulsBackgroundService.class).create();
    assertTrue(page.controlsRinging());
    service.destroy();
    assertFalse(page.controlsRinging());
  }
}
