/*
 * Runs the whole flow once on real threads. It launches the activity on the server's link, hands
 * over the session through the bridge and starts the service from the intent that was queued. It
 * then sends the app to the background, has the server add a message and a call, and prints each
 * new notification until both alerts appear or 15 seconds pass.
 */
package ru.bridelor.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The README's start: the app in its host against the server's stand-in, as a user gets it. Not a
 * test (the test command leaves it out); it prints each notification the app posts, then ends.
 */
public class PulsStart extends PulsTest {
  @Test public void run() throws Exception {
    try(PulsServer server = new PulsServer("sid=demo", 1)) {
      server.chat(10, "Анна", false, false);
      ActivityController<MainActivity> activity = launch(new Intent(Intent.ACTION_MAIN, Uri.parse(server.url())));
      System.out.println("page: " + loaded(activity.get()));
      bridge(activity.get()).setSession(server.url(), "sid=demo", 1);
      ServiceController<PulsBackgroundService> service = Robolectric.buildService(PulsBackgroundService.class, shadowOf(app).getNextStartedService()).create();
      // Paused and stopped, the activity is no longer in front, so the service posts the alerts
      // itself and does not leave them to the page.
      activity.pause().stop();
      System.out.println("app in the background; Анна writes and calls");
      server.message(10, 2, "Привет! Созвонимся?");
      server.call(7, "Анна");
      // The set prints each notification object once, even though the loop scans every 50 ms.
      Set<Notification> seen = new HashSet<>();
      long end = System.currentTimeMillis() + 15_000;
      do {
        Thread.sleep(50);
        for(Notification n : shadowOf(manager).getAllNotifications())
          if(seen.add(n)) System.out.println("notification [" + n.getChannelId() + "] " + text(n, Notification.EXTRA_TITLE) + ": " + text(n, Notification.EXTRA_TEXT));
      } while((notification("10".hashCode()) == null || notification(100007) == null) && System.currentTimeMillis() < end);
      System.out.println(ringing() ? "ringing" : "not ringing");
      service.destroy();
    }
  }
}
