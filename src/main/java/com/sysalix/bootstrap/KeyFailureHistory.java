package com.sysalix.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The key failure history, no_backup/rap/key-failures.txt, which FailureRecordWriter fills.
 */
public final class KeyFailureHistory {
    /**
     * The history file, created with its folders when asked; null when it is missing or cannot
     * be created.
     */
    public static File historyFile(File dataDir, boolean create) {
        File dir = new File(dataDir, "no_backup/rap");
        File file = new File(dir, "key-failures.txt");
        if (create) {
            try {
                if (dir.mkdirs() || dir.isDirectory()) {
                    file.createNewFile();
                }
            } catch (IOException | SecurityException e) {
                return null;
            }
        }
        return file.isFile() ? file : null;
    }

    public static String readContents(RandomAccessFile file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        file.seek(0L);
        file.readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
