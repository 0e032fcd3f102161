/*
 * Pins down the background poll timing: the first poll is due at once and a success puts the next
 * one five seconds later. Each failure in a row doubles the wait from ten to twenty seconds, it
 * holds at thirty, and a success resets it to five.
 */
package ru.bridelor.preview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BackgroundPollScheduleTest {
  /** Asserts the next poll comes exactly delay ms after now. */
  static void next(BackgroundPollSchedule schedule, long now, long delay) {
    // Checking one millisecond early as well as the due time fixes the exact moment, so a schedule
    // that fired too soon would fail here.
    assertFalse(schedule.isDue(now + delay - 1));
    assertTrue(schedule.isDue(now + delay));
  }

  @Test public void pollsEveryFiveSecondsAndBacksOffAfterFailures() {
    BackgroundPollSchedule schedule = new BackgroundPollSchedule();
    assertTrue("the first poll is due at once", schedule.isDue(0));
    schedule.completed(0, true); next(schedule, 0, 5000);
    schedule.completed(100, false); next(schedule, 100, 10000);
    schedule.completed(200, false); next(schedule, 200, 20000);
    schedule.completed(300, false); next(schedule, 300, 30000);
    schedule.completed(400, false); next(schedule, 400, 30000);
    schedule.completed(500, true); next(schedule, 500, 5000);
  }
}
