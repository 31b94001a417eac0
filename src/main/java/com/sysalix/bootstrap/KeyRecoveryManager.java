package com.sysalix.bootstrap;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.ZipFile;

/**
 * Tracks the state of the payload key recovery and schedules its retries.
 */
public final class KeyRecoveryManager {

    public static KeyRecoveryManager instance;

    public long delayUntil;
    public RecoveryScreen callback;
    public Activity activity;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 0 idle, 1 running, 2 waiting for retry, 3 key delivered; 4 to 6 block a new start as well
    public byte state = 0;
    public int errorCode = 0;
    public long retryAt = -1L;
    public final BackoffTimer backoff = new BackoffTimer();
    public final ProcessKiller releaseTask = new ProcessKiller((byte) 1);

    /**
     * Reads the bootstrap metadata from the base APK and checks that the configured provider
     * can deliver the external payload key.
     */
    public static void prepareKeyDelivery(ApplicationInfo info) throws KeyUnavailableException, IOException,
            ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, NoSuchAlgorithmException {
        if (info.sourceDir == null) {
            throw new IllegalStateException("base APK path is missing");
        }
        final BootstrapMetadata metadata;
        try (ZipFile apk = new ZipFile(new File(info.sourceDir))) {
            final byte[] raw = PayloadReader.readEntry(apk, ApkVerifier.verify(apk),
                    "assets/rap/bootstrap-metadata.bin", 65536, false);
            metadata = BootstrapMetadata.parse(info.packageName, raw);
        }
        final String keyId = metadata.externalKeyId;
        if (keyId == null) {
            throw new IllegalStateException("build does not use an external payload key");
        }
        // The class is initialized, must extend PayloadKeyProvider and needs an accessible
        // no-argument constructor.
        final PayloadKeyProvider provider = Class.forName(metadata.keyProviderClass, true,
                        PayloadReader.class.getClassLoader())
                .asSubclass(PayloadKeyProvider.class).getDeclaredConstructor().newInstance();
        if (provider instanceof RecoverableKeyProvider) {
            // Recoverable providers never reach loadKey, and a false result fails with code 8.
            if (!((RecoverableKeyProvider) provider).prepareRecovery(info, keyId)) {
                throw new KeyUnavailableException(8, "provider did not prepare a verified key delivery");
            }
            return;
        }
        // The key only has to be obtainable here; it is wiped right away.
        Arrays.fill(PayloadReader.loadKey(info, metadata), (byte) 0);
    }

    public synchronized long getRetryDelayMillis() {
        // A pending retry needs state 2, a set deadline and a non-negative backoff. The result
        // waits for the later of the backoff deadline and the server delay, floored at 0. -1 means
        // no retry is pending.
        if (state == 2 && retryAt >= 0L && backoff.retryDelay(errorCode, 0L) >= 0L) {
            return Math.max(0L, Math.max(retryAt, delayUntil) - SystemClock.elapsedRealtime());
        }
        return -1L;
    }

    public synchronized void handleResult(int outcome, int code, long delayMillis) {
        if (outcome == 3) {
            state = 3;
            mainHandler.post(new StateNotifier(this, (byte) 1));
        } else {
            scheduleRetry(code, delayMillis);
        }
    }

    /**
     * This method takes no lock itself. The callers shown call it while holding this object's
     * monitor.
     */
    public void scheduleRetry(int code, long delayMillis) {
        state = 2;
        errorCode = code;
        final long now = SystemClock.elapsedRealtime();
        // A delay of zero or less sets delayUntil to 0, so getRemainingMillis returns 0. For
        // example, now=10000 and delayMillis=5000 give delayUntil=15000.
        delayUntil = delayMillis > 0L ? now + delayMillis : 0L;
        final long backoffDelay = backoff.retryDelay(code, delayMillis);
        // A negative backoff stores -1, which getRetryDelayMillis treats as having no retry.
        retryAt = backoffDelay < 0L ? -1L : backoffDelay + now;
        mainHandler.post(new StateNotifier(this, (byte) 1));
    }

    public synchronized long getRemainingMillis() {
        return Math.max(0L, delayUntil - SystemClock.elapsedRealtime());
    }

    public synchronized void rescheduleRetry(int code, long delayMillis) {
        // Any pending retry is removed even when a run is active and nothing is rescheduled.
        mainHandler.removeCallbacks(releaseTask);
        if (state == 1) {
            return;
        }
        // Passes through the SyncLock monitor before rescheduling.
        synchronized (SyncLock.class) {
        }
        scheduleRetry(code, delayMillis);
    }

    public boolean startRecovery(Context context, int targetPid, boolean automatic) {
        synchronized (this) {
            // Only idle (0) and waiting-for-retry (2) may start a new run.
            if (state == 1 || state == 3 || state == 4 || state == 5 || state == 6) {
                return false;
            }
            state = 1;
            // Passes through the SyncLock monitor before the retry deadline is cleared.
            synchronized (SyncLock.class) {
            }
            retryAt = -1L;
            mainHandler.post(new StateNotifier(this, (byte) 1));
            final Context appContext = context.getApplicationContext() != null ?
                    context.getApplicationContext() : context;
            final ApplicationInfo appInfo = appContext.getApplicationInfo();
            final File dataDir = appInfo.dataDir != null ? new File(appInfo.dataDir) : null;
            final Thread worker = new Thread(
                    new VerifyRunnable(this, automatic, dataDir, appInfo, appContext, targetPid),
                    "rap-key-recovery");
            // As a daemon thread, the worker never holds up VM exit.
            worker.setDaemon(true);
            worker.start();
            return true;
        }
    }

    public boolean recoverFromActivity(RapRecoveryActivity recoveryActivity, int targetPid) {
        synchronized (this) {
            final boolean deliverable;
            // Monitors are reentrant, so this nested lock and the synchronized getters below do
            // not deadlock.
            synchronized (this) {
                deliverable = state == 2
                        && KeyUnavailableException.isRetryable(errorCode)
                        && getRemainingMillis() == 0L;
            }
            // A result of -1 (no backoff deadline) also passes this check, so only a positive
            // remaining delay blocks the start.
            if (deliverable && getRetryDelayMillis() <= 0L) {
                return startRecovery(recoveryActivity, targetPid, true);
            }
            return false;
        }
    }
}
