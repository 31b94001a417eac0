/*
 * Appends one JSON-like failure record to a history file under the app's data directory, keeping
 * at most eight records in total. The constructor captures the values, and run does the file work,
 * so run can be posted to any thread. Writers in this process are serialized by locking on
 * KeyFailureHistory.class. Writers in other processes are excluded by a nonblocking file lock. If
 * the lock is busy or any I/O step fails, the record is dropped silently.
 */
package com.sysalix.bootstrap;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;

public final class FailureRecordWriter implements Runnable {
    public final ApplicationInfo appInfo;
    /**
     * Reason code; run writes values outside 0..13 as 0.
     */
    public final int reason;
    /**
     * Attempt count; run clamps it into 0..3, so 5 is written as 3 and -1 as 0.
     */
    public final int attempts;
    /**
     * Selects the "process" field value: "recovery" when true, "main" otherwise.
     */
    public final boolean isRecovery;

    public FailureRecordWriter(ApplicationInfo applicationInfo, int reason,
            int attempts, boolean isRecovery) {
        this.appInfo = applicationInfo;
        this.reason = reason;
        this.attempts = attempts;
        this.isRecovery = isRecovery;
    }

    @Override
    public final void run() {
        File dataDir = new File(appInfo.dataDir);
        synchronized (KeyFailureHistory.class) {
            // A null result means there is no file to write, so the record is skipped.
            File historyFile = KeyFailureHistory.historyFile(dataDir, true);
            if (historyFile == null) {
                return;
            }
            try (RandomAccessFile file = new RandomAccessFile(historyFile, "rw");
                    FileLock lock = file.getChannel().tryLock()) {
                // Another writer holds the lock; skip this record.
                if (lock == null) {
                    return;
                }
                String existing = KeyFailureHistory.readContents(file);
                // An empty file yields zero lines instead of one empty string. Without this check,
                // a blank line would be kept as a record.
                String[] lines = existing.isEmpty() ? new String[0] : existing.split("\n");
                // Keep only the most recent seven records before appending the new one.
                StringBuilder builder = new StringBuilder();
                // Starts at lines.length - 7. For ten stored lines, i runs from 3 to 9, so seven
                // old lines plus the new one are written.
                for (int i = Math.max(0, lines.length - 7); i < lines.length; i++) {
                    builder.append(lines[i]);
                    builder.append('\n');
                }
                String record = builder.append("{\"at\":").append(Math.max(0L, System.currentTimeMillis()))
                        .append(",\"reason\":").append(reason < 0 || reason > 13 ? 0 : reason)
                        .append(",\"attempts\":").append(Math.max(0, Math.min(attempts, 3)))
                        .append(",\"process\":\"").append(isRecovery ? "recovery" : "main")
                        .append("\"}\n").toString();
                // Rewrites the file from the start, then truncates at the end of the new text so
                // that no bytes from a longer old file remain. The sync forces the data to storage
                // before the lock is released.
                file.seek(0L);
                file.write(record.getBytes(StandardCharsets.US_ASCII));
                file.setLength(file.getFilePointer());
                file.getFD().sync();
            } catch (Exception ignored) {
                // Recording failures is best effort.
            }
        }
    }
}
