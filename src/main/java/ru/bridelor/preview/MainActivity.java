package ru.bridelor.preview;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MainActivity extends Activity {
  /** True from onResume to onPause. */
  static volatile boolean foreground;
  private final PulsCallRingback ringback = new PulsCallRingback();
  private WebView web;

  /** In front on an interactive screen: the same test that the service's checkCall makes. */
  static boolean uiActive(Context context) { return foreground && context.getSystemService(PowerManager.class).isInteractive(); }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new Bridge(), "PulsAndroid");
    setContentView(web);
    if(Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    // A stored session keeps the background connection running.
    SharedPreferences p = prefs();
    if(!p.getString("background_server", "").isEmpty() && !p.getString("background_cookie", "").isEmpty()) startBackground();
    show(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); show(intent); }
  @Override protected void onResume() { super.onResume(); foreground = true; }
  @Override protected void onPause() { foreground = false; super.onPause(); }
  @Override protected void onDestroy() { ringback.stop(); super.onDestroy(); }

  private SharedPreferences prefs() { return getSharedPreferences("puls_android", MODE_PRIVATE); }
  private void startBackground() { startForegroundService(new Intent(this, PulsBackgroundService.class)); }

  /**
   * Acts on a notification's call extras, then loads the page from the launch link's server, else the
   * stored session's. The extras that the notifications put reach the page as query parameters.
   */
  private void show(Intent intent) {
    // Answer and decline stop the ringing and take the call notification away at once.
    long callId = intent.getLongExtra("callId", 0);
    if(intent.getStringExtra("callAction") != null) {
      PulsBackgroundService.silenceCall(callId);
      getSystemService(NotificationManager.class).cancel((int)(100_000 + callId));
    }
    if(intent.getBooleanExtra("incomingCallScreen", false))
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    String server = intent.getData() != null ? intent.getDataString() : prefs().getString("background_server", "");
    if(server.isEmpty()) return;
    Uri.Builder url = Uri.parse(server).buildUpon();
    Bundle extras = intent.getExtras();
    for(String key : new String[]{"chat", "callId", "callAction", "incomingCallScreen"}) {
      Object value = extras == null ? null : extras.get(key);
      if(value != null && !value.toString().isEmpty()) url.appendQueryParameter(key, value.toString());
    }
    web.loadUrl(url.build().toString());
  }

  /** The page's bridge, registered as PulsAndroid. */
  final class Bridge {
    @JavascriptInterface public void setSession(String server, String cookie, long user) {
      prefs().edit().putString("background_server", server).putString("background_cookie", cookie).putLong("background_user", user).apply();
      // An empty cookie signs out: the service stops itself on its next tick.
      if(!cookie.isEmpty()) startBackground();
    }
    @JavascriptInterface public void setPush(boolean enabled, boolean sound) { prefs().edit().putBoolean("push_enabled", enabled).putBoolean("push_sound", sound).apply(); }
    @JavascriptInterface public String pushToken() { return prefs().getString("fcm_token", ""); }
    @JavascriptInterface public void startRingback(float level) { runOnUiThread(() -> ringback.start(level)); }
    @JavascriptInterface public void stopRingback() { runOnUiThread(ringback::stop); }
    /** The page's own incoming-call screen rings in screen mode. */
    @JavascriptInterface public void startRinging(long callId, float volume) { PulsCallRinger.start(MainActivity.this, true, volume, callId); }
    @JavascriptInterface public void silenceCall(long callId) { PulsBackgroundService.silenceCall(callId); }
    @JavascriptInterface public boolean controlsRinging() { return PulsBackgroundService.controlsRinging(); }
  }
}
