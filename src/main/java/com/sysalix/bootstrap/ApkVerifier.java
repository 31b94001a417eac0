package com.sysalix.bootstrap;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ApkVerifier {
    /**
     * The APK's entries by name. A name listed twice is rejected, as in
     * IntegrityVerifier.buildIntegrityBlob, so no reader can pick the other copy.
     */
    public static Map<String, ZipEntry> verify(ZipFile apk) throws IOException {
        Map<String, ZipEntry> entries = new HashMap<>();
        for (Enumeration<? extends ZipEntry> all = apk.entries(); all.hasMoreElements();) {
            ZipEntry entry = all.nextElement();
            if (entries.put(entry.getName(), entry) != null) {
                throw new IOException("duplicate APK entry: " + entry.getName());
            }
        }
        return entries;
    }
}
