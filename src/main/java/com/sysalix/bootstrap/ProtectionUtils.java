package com.sysalix.bootstrap;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import java.util.List;

public final class ProtectionUtils {
    /**
     * Kills the app process whose key delivery failed, so the relaunch starts it afresh. Only a
     * running process of this app other than this one is killed.
     */
    public static void terminateRecoveryProcess(Context context, int pid) {
        if (pid == Process.myPid()) {
            return;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                Process.killProcess(pid);
                return;
            }
        }
    }

    public static void recordKeyFailureHistory(ApplicationInfo appInfo, Throwable err) {
        new FailureRecordWriter(appInfo, findReason(err), 1, true).run();
    }

    public static int findReason(Throwable err) {
        KeyUnavailableException key = findKeyError(err);
        return key == null ? 0 : key.reason;
    }

    public static long findRetryAfter(Throwable err) {
        KeyUnavailableException key = findKeyError(err);
        return key == null ? 0L : key.retryAfterMillis;
    }

    // The first KeyUnavailableException along the cause chain.
    private static KeyUnavailableException findKeyError(Throwable err) {
        for (Throwable t = err; t != null; t = t.getCause()) {
            if (t instanceof KeyUnavailableException) {
                return (KeyUnavailableException) t;
            }
        }
        return null;
    }
}
