/*
 * Runs a foreground service that keeps the signed-in session in touch with the server while the
 * app is in the background, raising message, reaction and call notifications and ringing for
 * incoming calls. A single worker thread ticks once a second; each tick (re)opens the WebSocket to
 * /api/events, and while that socket is not connected it polls over HTTP on
 * BackgroundPollSchedule's backoff. While connected, each socket message queues a poll instead. A
 * poll fetches calls, chats and reaction notices, and stores per-chat last ids and a reaction
 * cursor in SharedPreferences so the next poll only announces newer items. Ringing state is shared
 * with static callers through the volatile instance and guarded by the service's monitor.
 */
package ru.bridelor.preview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class PulsBackgroundService extends Service {
  /**
   * Set in onCreate and cleared in onDestroy only if it still points at this service, so static
   * callers on other threads see a live service or null.
   */
  private static volatile PulsBackgroundService instance;

  /**
   * True from onCreate until onDestroy.
   */
  public static boolean controlsRinging() { return instance != null; }

  public static void refreshCalls() {
    PulsBackgroundService s = instance; if (s != null) s.queueEventPoll();
  }

  /**
   * The silence is recorded in PulsCallRinger even with no service running; callId 0 means silence
   * whatever is ringing now.
   */
  public static void silenceCall(long callId) {
    PulsCallRinger.silence(callId);
    PulsBackgroundService s = instance;
    if (s != null) synchronized (s) {
      if (callId == 0 || s.ringingId == callId) {
        PulsCallRinger.silence(s.ringingId); s.stopRing();
      }
    }
  }

  public static void stopRinging() {
    PulsBackgroundService s = instance; if (s != null) s.stopRing();
  }

  /**
   * Notification ids for calls are offset by 100000, so call 42 is cancelled as notification
   * 100042. Calling this when nothing rings only resets ringingId to 0.
   */
  private synchronized void stopRing() {
    PulsCallRinger.stop(false);
    if (ringtone != null) { ringtone.stop(); ringtone = null; }
    if (ringingId > 0) getSystemService(NotificationManager.class).cancel((int)(ringingId + 100000));
    ringingId = 0;
  }
  private ScheduledExecutorService worker;
  private final BackgroundPollSchedule pollSchedule = new BackgroundPollSchedule();
  private Ringtone ringtone;
  /**
   * ringExpires is in epoch seconds, compared against currentTimeMillis / 1000.
   */
  private volatile long ringingId, ringExpires;
  private PowerManager.WakeLock wake;

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    NotificationManager n = getSystemService(NotificationManager.class);
    n.createNotificationChannel(new NotificationChannel(
      "puls_connection_v1", "Фоновое подключение Puls",
      NotificationManager.IMPORTANCE_LOW));
    PendingIntent content = PendingIntent.getActivity(this, 91000,
      new Intent(this, MainActivity.class),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification persistent = new Notification.Builder(this, "puls_connection_v1")
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("Puls подключён")
      .setContentText("Приём сообщений и звонков в фоне")
      .setContentIntent(content).setOngoing(true).build();
    // Notification id 91000 is the persistent connection notice; it must be promoted to foreground
    // before the worker starts.
    startForeground(91000, persistent);
    wake = getSystemService(PowerManager.class).newWakeLock(
      PowerManager.PARTIAL_WAKE_LOCK, "Puls:BackgroundConnection");
    // Not reference counted, so the single release in poll undoes its acquire.
    wake.setReferenceCounted(false);
    worker = Executors.newSingleThreadScheduledExecutor();
    // Fixed delay, not fixed rate: a slow poll pushes later ticks back instead of letting them
    // pile up.
    worker.scheduleWithFixedDelay(this::tick, 0, 1, TimeUnit.SECONDS);
  }

  private void tick() {
    // Reconnect the event socket on every tick before deciding whether a
    // fallback poll is due.
    if (destroyed) return;
    ensureEvents();
    // Fallback polling runs only while the socket is down; when connected, polls are driven by
    // socket messages through queueEventPoll.
    if (!eventsConnected && pollSchedule.isDue(SystemClock.elapsedRealtime())) {
      boolean polled = poll();
      pollSchedule.completed(SystemClock.elapsedRealtime(), polled);
    }
    // Checked on every tick so a ring stops 60 seconds after the call was created even if no poll
    // runs.
    if (ringingId > 0 && System.currentTimeMillis() / 1000 >= ringExpires) stopRing();
  }

  private final OkHttpClient eventsClient = new OkHttpClient.Builder()
    .pingInterval(45, TimeUnit.SECONDS).build();
  private volatile WebSocket eventsSocket;
  private volatile boolean eventsConnected = false, destroyed = false;
  /**
   * Collapses bursts of events into at most one pending poll. The flag is cleared before the poll
   * starts, so an event arriving mid-poll queues one more.
   */
  private final AtomicBoolean eventPollQueued = new AtomicBoolean(false);
  /**
   * Server base plus cookie of the current socket; any change forces a reconnect with fresh
   * backoff.
   */
  private String eventsIdentity = "";
  /**
   * Reconnect backoff in milliseconds: 1, 2, 4, 8, then 15 s, reset to 1 s on a successful open.
   */
  private long eventsRetryAt = 0, eventsRetryDelay = 1000;

  private void queueEventPoll() {
    if (destroyed || !eventPollQueued.compareAndSet(false, true)) return;
    try {
      worker.execute(() -> {
        eventPollQueued.set(false);
        if (!destroyed) poll();
      });
    } catch (RejectedExecutionException closing) {
      eventPollQueued.set(false);
    }
  }

  /**
   * Synchronized with the listener callbacks and lostEvents, so eventsSocket is assigned before
   * any callback can compare against it.
   */
  private synchronized void ensureEvents() {
    SharedPreferences p = getSharedPreferences("puls_android", MODE_PRIVATE);
    String base = p.getString("background_server", "");
    String cookie = p.getString("background_cookie", "");
    // Without a stored server and cookie there is no session, so the service ends itself.
    if (base.isEmpty() || cookie.isEmpty()) { stopSelf(); return; }
    String identity = base + cookie;
    if (!identity.equals(eventsIdentity)) {
      // The old socket's later callbacks are ignored because it no longer equals eventsSocket.
      if (eventsSocket != null) eventsSocket.cancel();
      eventsSocket = null; eventsConnected = false; eventsIdentity = identity;
      eventsRetryAt = 0; eventsRetryDelay = 1000;
    }
    // A non-null socket may still be connecting; no second one is opened while it is pending or
    // while backoff is running.
    if (eventsSocket != null || System.currentTimeMillis() < eventsRetryAt) return;
    try {
      // Origin keeps only scheme and authority of the base, dropping any path.
      String origin = new URI(base).getScheme() + "://" +
                      new URI(base).getRawAuthority();
      Request request = new Request.Builder()
        .url(base + "/api/events").header("Cookie", cookie)
        .header("Origin", origin).header("X-Puls-Background", "1").build();
      // Returns at once; the connection proceeds on OkHttp's threads and reports through the
      // listener.
      eventsSocket = eventsClient.newWebSocket(request,
        new WebSocketListener() {
          @Override public void onOpen(WebSocket webSocket, Response response) {
            synchronized (PulsBackgroundService.this) {
              // A socket replaced during an identity change or opened after destroy is closed
              // without touching state.
              if (webSocket != eventsSocket || destroyed) { webSocket.cancel(); return; }
              eventsConnected = true; eventsRetryDelay = 1000;
            }
            // Polls right after opening to pick up anything that arrived while disconnected.
            queueEventPoll();
          }
          @Override public void onMessage(WebSocket webSocket, String text) {
            // Message content is not read; any text just triggers a full poll.
            if (webSocket == eventsSocket && !destroyed) queueEventPoll();
          }
          @Override public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with the same code, then schedules a reconnect.
            webSocket.close(code, reason); lostEvents(webSocket);
          }
          @Override public void onClosed(WebSocket webSocket, int code, String reason) {
            lostEvents(webSocket);
          }
          @Override public void onFailure(WebSocket webSocket, Throwable error,
                                          Response response) { lostEvents(webSocket); }
        });
    } catch (Exception e) {
      // Covers a malformed base URL or request; retried with the same backoff as a lost socket.
      eventsRetryAt = System.currentTimeMillis() + eventsRetryDelay;
      eventsRetryDelay = Math.min(eventsRetryDelay * 2, 15000);
    }
  }

  private synchronized void lostEvents(WebSocket webSocket) {
    // Stale sockets are ignored. Clearing eventsConnected makes tick resume fallback polling.
    if (webSocket != eventsSocket) return;
    eventsSocket = null; eventsConnected = false;
    eventsRetryAt = System.currentTimeMillis() + eventsRetryDelay;
    eventsRetryDelay = Math.min(eventsRetryDelay * 2, 15000);
  }

  /**
   * Reads the session on each call. A 401 deletes the stored cookie and stops the service; other
   * error statuses throw from getInputStream and fail the whole poll.
   */
  private JSONObject fetch(String pathAndQuery) throws Exception {
    SharedPreferences p = getSharedPreferences("puls_android", MODE_PRIVATE);
    String base = p.getString("background_server", ""), cookie = p.getString("background_cookie", "");
    if (base.isEmpty() || cookie.isEmpty()) { stopSelf(); throw new IOException("No session"); }
    HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/" + pathAndQuery).openConnection();
    c.setConnectTimeout(5000); c.setReadTimeout(5000);
    c.setRequestProperty("Cookie", cookie);
    c.setRequestProperty("X-Puls-Background", "1");
    try {
      if (c.getResponseCode() == 401) {
        p.edit().remove("background_cookie").apply(); stopSelf(); throw new IOException("Session expired");
      }
      try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
        StringBuilder body = new StringBuilder(); String line;
        while ((line = r.readLine()) != null) body.append(line);
        return new JSONObject(body.toString());
      }
    } finally { c.disconnect(); }
  }

  /**
   * Runs only on the worker thread (from tick or queueEventPoll), so polls never overlap. Returns
   * true only when all three fetches and parsing succeed.
   */
  private boolean poll() {
    try {
      // The 45 s timeout bounds the wake lock if release is somehow not reached.
      wake.acquire(45_000);
      // Calls are fetched first so a ring does not wait on the chat and reaction requests.
      checkCall(fetch("calls"));
      SharedPreferences p = getSharedPreferences("puls_android", MODE_PRIVATE);
      long me = p.getLong("background_user", 0);
      JSONObject previous = new JSONObject(p.getString("background_messages", "{}"));
      JSONArray chats = fetch("chats").getJSONArray("chats");
      JSONObject snapshot = new JSONObject();
      for (int i = 0; i < chats.length(); i++) {
        JSONObject c = chats.getJSONObject(i); String id = String.valueOf(c.getLong("id"));
        long last = c.optLong("lastId", 0);
        snapshot.put(id, last);
        // Example: stored lastId 17 and fetched 17 skips the chat, fetched 18 continues. A chat
        // absent from the previous snapshot always continues.
        if (previous.has(id) && last <= previous.optLong(id)) continue;
        // A missing lastSender defaults to the user's own id, so it is skipped like an own
        // message.
        if (c.optLong("lastSender", me) == me || c.optInt("unread", 0) <= 0) continue;
        // Encrypted chats only get a generic body.
        String body = c.optBoolean("encrypted") ? "Новое зашифрованное сообщение" :
          (c.optString("lastBody", "").isEmpty() ? "Новое сообщение" : c.optString("lastBody"));
        // While the UI is active nothing is shown, yet the snapshot still advances, so those
        // messages are not announced later.
        if (!MainActivity.uiActive(this)) {
          Map<String, String> alert = new HashMap<>();
          alert.put("title", c.optString("name", "Puls"));
          alert.put("body", body);
          alert.put("chat", id);
          alert.put("kind", "message");
          alert.put("silent", String.valueOf(c.optBoolean("muted")));
          PulsNotifications.deliver(this, alert);
        }
      }
      // The snapshot holds only chats in this response, so removed chats drop out.
      p.edit().putString("background_messages", snapshot.toString()).apply();
      String cursorKey = "reaction_cursor_" + me;
      // -1 means no cursor yet: the first fetch uses after=0 and only records the latest id
      // without notifying.
      long cursor = p.getLong(cursorKey, -1);
      JSONObject notices = fetch("reaction-notices?after=" + Math.max(0, cursor));
      JSONArray reactions = notices.getJSONArray("notices");
      if (cursor >= 0 && !MainActivity.uiActive(this)) for (int i = 0; i < reactions.length(); i++) {
        JSONObject notice = reactions.getJSONObject(i);
        boolean muted = false;
        // A notice for a chat not in the list counts as not muted.
        for (int c = 0; c < chats.length(); c++) if (chats.getJSONObject(c).getLong("id") == notice.getLong("chat")) {
          muted = chats.getJSONObject(c).optBoolean("muted"); break;
        }
        if (!muted) {
          Map<String, String> alert = new HashMap<>();
          alert.put("kind", "message");
          alert.put("chat", String.valueOf(notice.getLong("chat")));
          alert.put("title", notice.getString("actor"));
          alert.put("body", notice.getString("emoji") + " — реакция на ваше сообщение");
          PulsNotifications.deliver(this, alert);
        }
      }
      // A full page of 100 means more remain, so advance only to the last id received. Otherwise,
      // and on the first fetch, jump to latest.
      p.edit().putLong(cursorKey, cursor >= 0 && reactions.length() == 100 ?
        reactions.getJSONObject(99).getLong("id") : notices.getLong("latest")).apply();
      return true;
    } catch (Exception ignored) {
      // A failed poll leaves a current ring in place until its 60-second window has passed.
      if (System.currentTimeMillis() / 1000 >= ringExpires) stopRing();
      return false;
    } finally {
      if (wake != null && wake.isHeld()) wake.release();
    }
  }

  /**
   * Only the first incoming call with status ringing is considered. The same call seen again
   * changes nothing, so its notification is not re-delivered each poll.
   */
  private void checkCall(JSONObject response) throws Exception {
    SharedPreferences p = getSharedPreferences("puls_android", MODE_PRIVATE);
    JSONArray calls = response.getJSONArray("calls");
    JSONObject current = null;
    for (int i = 0; i < calls.length(); i++) {
      JSONObject c = calls.getJSONObject(i);
      if (c.optBoolean("incoming") && "ringing".equals(c.optString("status"))) { current = c; break; }
    }
    if (current == null) {
      PulsCallRinger.silence(0); stopRing(); return;
    }
    // No native ringing while the app is in front on an interactive screen.
    if (MainActivity.foreground &&
        getSystemService(PowerManager.class).isInteractive()) {
      stopRing(); return;
    }
    long id = current.getLong("id");
    synchronized (this) {
      // A call silenced through silenceCall stays quiet on later polls.
      if (PulsCallRinger.isSilenced(id)) {
        stopRing();
        return;
      }
      if (ringingId == id) return;
      stopRing();
      // created is read as epoch seconds and truncated, e.g. 1000.7 gives an expiry of 1060.
      ringingId = id; ringExpires = (long) current.optDouble("created") + 60;
      Map<String, String> alert = new HashMap<>();
      alert.put("title", current.optString("remoteName", "Puls"));
      alert.put("body", "Входящий аудиозвонок");
      alert.put("kind", "call");
      alert.put("nativeRinging", "true");
      alert.put("callId", String.valueOf(id));
      alert.put("expires", String.valueOf((long) current.optDouble("created") + 60));
      PulsNotifications.deliver(this, alert);
      // The notification is delivered even when push_sound is off; only the ringer is skipped.
      if (p.getBoolean("push_sound", true)) {
        PulsCallRinger.start(this, false, 1f, id);
      }
    }
  }

  /**
   * Sticky, so the system may restart the service after killing it.
   */
  @Override public int onStartCommand(Intent i, int f, int s) { return START_STICKY; }

  @Override public void onDestroy() {
    // Set first so a tick, queued poll or socket callback already in flight stops touching state.
    destroyed = true;
    if (eventsSocket != null) eventsSocket.cancel();
    // Shuts down OkHttp's dispatcher and evicts pooled connections so no network threads outlive
    // the service.
    eventsClient.dispatcher().executorService().shutdown();
    eventsClient.connectionPool().evictAll();
    // shutdownNow interrupts a running poll and drops any queued one.
    if (worker != null) worker.shutdownNow(); stopRing();
    if (wake != null && wake.isHeld()) wake.release();
    if (instance == this) instance = null;
    super.onDestroy();
  }
  @Override public IBinder onBind(Intent intent) { return null; }
}
