package com.sysalix.bootstrap;

import java.io.File;
import java.util.Objects;

/**
 * Spaces out failed automatic key recoveries: none to wait before the first, then 5 s, doubling,
 * and no more after three. The count belongs to one file; another file starts it again.
 */
public final class BackoffTimer {
    // The wait left, set by isComplete when it refuses.
    public long remainingMillis;
    // The screen's one automatic retry on opening has been made.
    public boolean autoRetryUsed;
    public File file;
    public int attempts;
    public long lastAttemptAt;

    public synchronized void recordAttempt(File target, long now) {
        if (!Objects.equals(target, file)) {
            file = target;
            attempts = 0;
        }
        attempts++;
        lastAttemptAt = now;
    }

    public synchronized boolean isComplete(File target, long now) {
        if (!Objects.equals(target, file) || attempts == 0) {
            return true;
        }
        // Used up: nothing to wait for, so the caller reports a failure instead of sleeping.
        if (attempts >= 3) {
            remainingMillis = 0L;
            return false;
        }
        long left = lastAttemptAt + currentWait() - now;
        if (left <= 0L) {
            return true;
        }
        remainingMillis = left;
        return false;
    }

    /**
     * -1 when the code is not retryable or the attempts are used up, else the longer of the
     * given delay and the current wait.
     */
    public synchronized long retryDelay(int code, long delayMillis) {
        if (!KeyUnavailableException.isRetryable(code) || attempts >= 3) {
            return -1L;
        }
        return Math.max(delayMillis, currentWait());
    }

    private long currentWait() {
        return attempts == 0 ? 0L : 5000L << (attempts - 1);
    }
}
