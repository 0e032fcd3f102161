/*
 * Decides when the next fallback poll is due: 5 s after a success, otherwise 10, 20, then 30 s
 * (capped) after consecutive failures.
 */
package ru.bridelor.preview;

final class BackgroundPollSchedule {
    private int failures;
    private long nextAt;

    boolean isDue(long now) { return now >= nextAt; }

    void completed(long now, boolean success) {
        failures = success ? 0 : Math.min(failures + 1, 3);
        long delay = success ? 5000 : Math.min(5000L << failures, 30000L);
        nextAt = now + delay;
    }
}
