package ru.bridelor.preview;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the host does for every test: a device with a ringtone that lets the app show full-screen
 * call alerts, and the app's static state reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PulsTest {
  final Application app = RuntimeEnvironment.getApplication();
  final NotificationManager manager = app.getSystemService(NotificationManager.class);
  /** The ringtone's players: PREPARED while ringing, END once stopped. */
  final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

  @Before public void giveRingtone() {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(60000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    // The device lets the app use full-screen intents, which Robolectric's notification service denies.
    // Cleared first, so each test wraps Robolectric's service and not the last test's wrapper.
    ReflectionHelpers.setStaticField(NotificationManager.class, "sService", null);
    INotificationManager service = ReflectionHelpers.callStaticMethod(NotificationManager.class, "getService");
    ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{INotificationManager.class},
      (proxy, method, args) -> method.getName().equals("canUseFullScreenIntent") ? Boolean.TRUE : method.invoke(service, args)));
  }

  @After public void resetApp() { PulsCallRinger.stop(true); MainActivity.foreground = false; }

  SharedPreferences prefs() { return app.getSharedPreferences("puls_android", 0); }

  boolean ringing() { for(MediaPlayer p : players) if(shadowOf(p).getState() == ShadowMediaPlayer.State.PREPARED) return true; return false; }

  Notification notification(int id) { return shadowOf(manager).getNotification(id); }

  static String text(Notification n, String key) { CharSequence s = n.extras.getCharSequence(key); return s == null ? null : s.toString(); }

  /** FCM delivers a push with this data to the app's messaging service. */
  static void push(String... pairs) {
    Map<String, String> data = new HashMap<>();
    for(int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
    Robolectric.buildService(PulsMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
  }

  /** A call push's expiry, a minute from now in epoch seconds. */
  static String callExpiry() { return String.valueOf(System.currentTimeMillis() / 1000 + 60); }

  static ActivityController<MainActivity> launch(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent).setup(); }

  static WebView web(MainActivity activity) { return (WebView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0); }

  /** The bridge that the page calls, as MainActivity registered it on its WebView. */
  static MainActivity.Bridge bridge(MainActivity activity) { return (MainActivity.Bridge)shadowOf(web(activity)).getJavascriptInterface("PulsAndroid"); }

  static String loaded(MainActivity activity) { return shadowOf(web(activity)).getLastLoadedUrl(); }

  /** Waits for the service's real threads, ten seconds at most. */
  static void await(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while(!condition.getAsBoolean()) { if(System.currentTimeMillis() > end) fail("timed out: " + what); Thread.sleep(20); }
  }
}
