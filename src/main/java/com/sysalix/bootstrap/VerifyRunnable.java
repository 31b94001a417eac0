/*
 * Runs one verification attempt and reports the outcome through job.handleResult. It can first
 * wait for the job's backoff timer on the data folder. It then prepares key delivery and
 * terminates the target process, and reports state 3 on success. Any Throwable leads to a state 2
 * report, with the reason and retry-after time taken from the error by ProtectionUtils.
 */
package com.sysalix.bootstrap;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

/** 验证执行体:按需等待退避结束,然后交付密钥,并把结果报告给 job。 */
public final class VerifyRunnable implements Runnable {
    public final KeyRecoveryManager job;
    public final boolean waitForRetry;
    public final File dataDir;
    public final ApplicationInfo appInfo;
    public final Context context;
    public final int targetPid;

    public VerifyRunnable(KeyRecoveryManager job, boolean waitForRetry, File dataDir, ApplicationInfo appInfo, Context context, int targetPid) {
        this.job = job;
        this.waitForRetry = waitForRetry;
        this.dataDir = dataDir;
        this.appInfo = appInfo;
        this.context = context;
        this.targetPid = targetPid;
    }

    @Override
    public void run() {
        try {
            // Waits until the backoff allows this data folder, rechecking after each sleep.
            if (waitForRetry) {
                for (;;) {
                    long now = System.currentTimeMillis();
                    BackoffTimer backoff = job.backoff;
                    // Checked with a fresh timestamp on each pass, so time spent sleeping counts
                    // toward completing the backoff.
                    if (backoff.isComplete(dataDir, now)) break; // 退避允许时立即继续
                    long remaining;
                    synchronized (backoff) {
                        remaining = backoff.remainingMillis;
                    }
                    // The backoff is not complete but no waiting time is left. The attempt gives
                    // up, reports state 2 with the job's current error code and skips the key
                    // steps.
                    if (remaining <= 0) {
                        int error;
                        synchronized (job) {
                            error = job.errorCode;
                        }
                        job.handleResult(2, error, job.getRemainingMillis());
                        return;
                    }
                    // An interruption here throws InterruptedException, which goes down the
                    // failure path like any other error.
                    Thread.sleep(remaining);
                }
            }

            KeyRecoveryManager.prepareKeyDelivery(appInfo);

            // Runs only after key delivery was prepared without throwing.
            ProtectionUtils.terminateRecoveryProcess(context, targetPid);

            synchronized (job) {
                synchronized (SyncLock.class) {
                }
            }

            job.handleResult(3, 0, 0L);
        } catch (Throwable err) {
            // A failed attempt counts toward the backoff only when this run waited on it.
            if (waitForRetry) {
                job.backoff.recordAttempt(dataDir, System.currentTimeMillis());
            }
            synchronized (job) {
                synchronized (SyncLock.class) {
                }
            }
            // RecoveryException failures are reported but are not added to the key failure
            // history.
            if (!(err instanceof RecoveryException)) {
                ProtectionUtils.recordKeyFailureHistory(appInfo, err);
            }
            job.handleResult(2, ProtectionUtils.findReason(err), ProtectionUtils.findRetryAfter(err));
        }
    }
}
