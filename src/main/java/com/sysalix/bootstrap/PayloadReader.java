package com.sysalix.bootstrap;

import android.content.pm.ApplicationInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PayloadReader {
    /**
     * The bytes of one APK entry; a missing optional entry gives null. The streamed count is
     * capped, not the directory's size, which an APK can misstate.
     */
    public static byte[] readEntry(ZipFile apk, Map<String, ZipEntry> entries, String name,
            int maxBytes, boolean optional) throws IOException {
        ZipEntry entry = entries.get(name);
        if (entry == null) {
            if (optional) {
                return null;
            }
            throw new IOException("missing APK entry: " + name);
        }
        if (entry.isDirectory()) {
            throw new IOException("APK entry is a directory: " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream stream = apk.getInputStream(entry)) {
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (out.size() > maxBytes) {
                    throw new IOException("APK entry exceeds " + maxBytes + " bytes: " + name);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Acquires and verifies the key from a provider that is not recoverable. The caller owns the
     * returned key and wipes it.
     */
    public static byte[] loadKey(ApplicationInfo info, BootstrapMetadata metadata)
            throws KeyUnavailableException, IOException, ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, NoSuchAlgorithmException {
        PayloadKeyProvider provider = Class.forName(metadata.keyProviderClass, true,
                        PayloadReader.class.getClassLoader())
                .asSubclass(PayloadKeyProvider.class).getDeclaredConstructor().newInstance();
        byte[] key = provider.acquire(info, metadata.externalKeyId);
        try {
            DexLoaders.verifyExternalKey(metadata.externalKeyId, key);
        } catch (Throwable e) {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
            throw e;
        }
        return key;
    }
}
