package com.sysalix.bootstrap;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/** The app's part in the tests: its base APK with the bootstrap metadata, and its key providers. */
final class AppFixture {
    static final byte[] KEY = new byte[32];
    static int failReason = -1;
    static long failRetryAfter;

    static {
        for (int i = 0; i < KEY.length; i++) {
            KEY[i] = (byte) (7 * i + 1);
        }
    }

    /** Returns the key, or throws with failReason when that is set. */
    public static final class Provider implements PayloadKeyProvider {
        @Override
        public byte[] acquire(ApplicationInfo ai, String keyId) throws KeyUnavailableException {
            if (failReason >= 0) {
                throw new KeyUnavailableException(failReason, "refused", failRetryAfter);
            }
            return KEY.clone();
        }
    }

    public static final class WrongKeyProvider implements PayloadKeyProvider {
        @Override
        public byte[] acquire(ApplicationInfo ai, String keyId) {
            return new byte[32];
        }
    }

    public static final class UnprovisionedProvider implements RecoverableKeyProvider {
        @Override
        public byte[] acquire(ApplicationInfo ai, String keyId) {
            return KEY.clone();
        }

        @Override
        public boolean provision(ApplicationInfo ai, String keyId) {
            return false;
        }
    }

    static String keyId() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(KEY)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static byte[] metadata(String... fields) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RAPBMD1\0".getBytes(StandardCharsets.US_ASCII));
        for (String field : fields) {
            byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.write(bytes.length >> 8);
            out.write(bytes);
        }
        return out.toByteArray();
    }

    /** Writes the base APK holding these entries (name, bytes, ...) and points sourceDir at it. */
    static ApplicationInfo install(Object... entries) throws IOException {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        File apk = Files.createTempFile("base", ".apk").toFile();
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        info.sourceDir = apk.getPath();
        return info;
    }

    /** Installs an APK whose metadata names this provider class and the key's id. */
    static ApplicationInfo install(Class<?> provider) throws Exception {
        return install("assets/rap/bootstrap-metadata.bin",
                metadata("com.sysalix.bootstrap", provider.getName(), keyId()));
    }

    /** Waits for the recovery worker, then runs what it posted to the main thread. */
    static void awaitRecovery() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("rap-key-recovery")) {
                thread.join(10_000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String keyFailures() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir,
                "no_backup/rap/key-failures.txt");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII) : "";
    }
}
