package com.sysalix.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;

/**
 * The failure history shown on the recovery screen.
 *
 * <p>The file holds at most 4096 bytes of {@code RD1:} + 208-hex-character lines, at most 8 of
 * them, each terminated by a newline. Reads hold a shared lock on the whole file, acknowledgements
 * an exclusive one. An acknowledgement removes exactly the prefix that was shown, so a failure
 * written after it survives; a file that cannot be locked or does not match the format is left
 * untouched.</p>
 */
public final class RuntimeFailureHistory {

    /**
     * The failure records to display, or "" if the file is absent, this process cannot acquire
     * the shared lock, or the file deviates from the history format.
     */
    public static synchronized String read(File dataDir) {
        // The methods are synchronized because a second overlapping lock from the same JVM throws
        // instead of waiting.
        File target = resolveLogFile(dataDir);
        if (target == null) return "";
        // A shared lock needs a channel open for reading. tryLock does not block, and a held
        // exclusive lock yields "".
        try (RandomAccessFile raf = new RandomAccessFile(target, "r");
             FileLock lock = raf.getChannel().tryLock(0L, Long.MAX_VALUE, true)) {
            return lock == null ? "" : readHistory(raf);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Removes only {@code expectedVisible} if it still exactly owns the start of the current file.
     * Never deletes the whole history and leaves a failure written after that prefix.
     */
    public static synchronized void acknowledge(File dataDir, String expectedVisible) {
        // Only whole, newline-terminated records can be removed. Anything longer than 4096
        // characters can never be a prefix of a valid file.
        if (expectedVisible == null || expectedVisible.isEmpty()
                || expectedVisible.length() > 4096
                || !expectedVisible.endsWith("\n")) {
            return;
        }
        File target = resolveLogFile(dataDir);
        if (target == null) return;
        // An exclusive lock needs a writable channel, hence "rw".
        try (RandomAccessFile raf = new RandomAccessFile(target, "rw");
             FileLock lock = raf.getChannel().tryLock()) {
            if (lock == null) return;
            String currentVisible = readHistory(raf);
            // A malformed or replaced file yields a non-matching string and is left untouched.
            // With three 213-byte records of which two were shown, the 426-byte prefix is dropped
            // and the third stays.
            if (currentVisible.startsWith(expectedVisible)) {
                String remainder = currentVisible.substring(expectedVisible.length());
                raf.seek(0L);
                raf.write(remainder.getBytes(StandardCharsets.US_ASCII));
                // Truncates the stale tail left after the remainder was written at offset 0.
                raf.setLength(raf.getFilePointer());
            }
        } catch (Exception e) {
            // the history stays as it is
        }
    }

    /**
     * The history file under {@code no_backup/rap}, or null if it is missing or its canonical
     * path does not name exactly that file.
     */
    public static File resolveLogFile(File dataDir) {
        if (dataDir == null) return null;
        try {
            File rapDir = new File(dataDir, "no_backup/rap");
            File target = new File(rapDir, "runtime-failures.txt");
            // The canonical comparison rejects a file whose real path lies elsewhere, such as a
            // symbolic link.
            if (target.isFile() && target.getCanonicalFile().equals(
                    new File(rapDir.getCanonicalFile(), "runtime-failures.txt"))) {
                return target;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String readHistory(RandomAccessFile raf) throws IOException {
        // Checked before allocating, so the buffer never exceeds 4096 bytes.
        if (raf.length() > 4096L) return "";
        byte[] bytes = new byte[(int) raf.length()];
        raf.seek(0L);
        raf.readFully(bytes);
        String raw = new String(bytes, StandardCharsets.US_ASCII);
        // An empty file is a valid, empty history.
        if (raw.isEmpty()) return raw;
        // An unterminated tail is rejected rather than shown as a partial record.
        if (!raw.endsWith("\n")) return "";
        // The -1 limit keeps empty strings, so a blank line fails the length check. 212 is "RD1:"
        // plus 208 hex digits, and eight 213-byte lines fit within 4096.
        String[] lines = raw.substring(0, raw.length() - 1).split("\n", -1);
        if (lines.length > 8) return "";
        for (String line : lines) {
            if (line.length() != 212
                    || !line.matches("RD1:[0-9a-fA-F]{208}")) return "";
        }
        return raw;
    }
}
