/*
 * Plays a ringback tone on the voice-call stream: a one-second tone every five seconds on the main
 * looper, ending after 60 seconds or on stop(). Each start() stops any previous tone first, and a
 * tick or timeout from a replaced generator does nothing.
 */
package ru.bridelor.preview;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

/** Ringback tone for the calling side of an outgoing call. */
final class PulsCallRingback {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private ToneGenerator tone;
  private Runnable tick;
  private Runnable timeout;

  void start(float level) {
    stop();
    if (!Float.isFinite(level) || level <= 0) return;
    try {
      ToneGenerator generator = new ToneGenerator(
        AudioManager.STREAM_VOICE_CALL, Math.max(1, Math.min(100, Math.round(level * 100))));
      tone = generator;
      tick = new Runnable() {
        @Override public void run() {
          if (tone != generator) return;
          try {
            generator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000);
          } catch (Exception e) { stop(); return; }
          handler.postDelayed(this, 5000);
        }
      };
      timeout = () -> { if (tone == generator) stop(); };
      tick.run();
      handler.postDelayed(timeout, 60_000);
    } catch (Exception e) { stop(); }
  }

  void stop() {
    if (tick != null) handler.removeCallbacks(tick);
    if (timeout != null) handler.removeCallbacks(timeout);
    tick = null; timeout = null;
    ToneGenerator current = tone; tone = null;
    if (current != null) {
      try { current.stopTone(); } catch (Exception ignored) {}
      try { current.release(); } catch (Exception ignored) {}
    }
  }
}
