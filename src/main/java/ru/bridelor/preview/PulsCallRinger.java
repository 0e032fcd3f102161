/*
 * Plays the default ringtone for one incoming call at a time and stops it after 60 seconds. All
 * state is static and guarded by the class lock. silence records call ids in a bounded set so that
 * later start calls for them return early. stop clears the tone, the deadline and the call id, but
 * a non-forced stop leaves a ring that a call screen started.
 */
package ru.bridelor.preview;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;

final class PulsCallRinger {
  private static final Handler deadlineHandler = new Handler(Looper.getMainLooper());
  /**
   * Insertion order lets trimming drop the oldest ids first, keeping at most 128.
   */
  private static final LinkedHashSet<Long> silenced = new LinkedHashSet<>();
  private static Ringtone tone;
  private static Runnable deadline;
  /**
   * When true, a non-forced stop does nothing and a start with screenActive false returns early.
   */
  private static boolean screen;
  private static long callId;

  static synchronized boolean isSilenced(long id) { return id > 0 && silenced.contains(id); }

  static synchronized void silence(long id) {
    // An id of 0 targets the current call, so silence(0) while call 7 rings records 7.
    long current = id > 0 ? id : callId;
    if(current > 0) {
      silenced.add(current);
      while(silenced.size() > 128) silenced.remove(silenced.iterator().next());
    }
    // Stops only for the ringing call or when no call id is known; silencing another call only
    // records it.
    if(id == 0 || callId == 0 || callId == id) stop(true);
  }

  static synchronized void start(Context context, boolean screenActive, float ringVolume) {
    start(context, screenActive, ringVolume, 0);
  }

  static synchronized void start(Context context, boolean screenActive, float ringVolume, long id) {
    if(isSilenced(id)) return;
    // A different positive id replaces the previous call, clearing its ring and deadline first.
    if(id > 0 && callId > 0 && id != callId) stop(true);
    if(id > 0) callId = id;
    if(screen && !screenActive) return;
    screen = screenActive;
    try {
      // A playing tone is kept, so a repeated start does not extend its deadline.
      if(tone != null && tone.isPlaying()) return;
      if(tone != null) { tone.stop(); tone = null; }
      if(deadline != null) { deadlineHandler.removeCallbacks(deadline); deadline = null; }
      tone = RingtoneManager.getRingtone(context.getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
      if(tone == null) return;
      tone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
      if(Build.VERSION.SDK_INT >= 28) {
        tone.setLooping(true);
        tone.setVolume(Math.max(0, Math.min(1, ringVolume)));
      }
      tone.play();
      Ringtone playback = tone;
      long dismissedCall = callId;
      // The deadline silences the call only if this same tone is still current, so a stale
      // deadline does nothing.
      deadline = () -> {
        synchronized(PulsCallRinger.class) {
          if(tone == playback) silence(dismissedCall);
        }
      };
      deadlineHandler.postDelayed(deadline, 60_000);
    } catch(Exception ignored) {
      // Any failure while building or playing tears down all state.
      stop(true);
    }
  }

  static synchronized void stop(boolean force) {
    if(screen && !force) return;
    if(deadline != null) { deadlineHandler.removeCallbacks(deadline); deadline = null; }
    if(tone != null) { tone.stop(); tone = null; }
    screen = false;
    callId = 0;
  }
}
