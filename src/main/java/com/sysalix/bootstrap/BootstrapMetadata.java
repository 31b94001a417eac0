package com.sysalix.bootstrap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The APK's assets/rap/bootstrap-metadata.bin: the magic RAPBMD1, then the package name, the key
 * provider class and the external key id, each a little-endian u16 length and UTF-8 bytes.
 */
public final class BootstrapMetadata {
    public static final byte[] magic = new byte[]{82, 65, 80, 66, 77, 68, 49, 0};

    public final String keyProviderClass;
    // null when the build uses no external key
    public final String externalKeyId;

    public BootstrapMetadata(String keyProviderClass, String externalKeyId) {
        this.keyProviderClass = keyProviderClass;
        this.externalKeyId = externalKeyId;
    }

    public static BootstrapMetadata parse(String packageName, byte[] raw) throws IOException {
        if (raw.length < 8 || !Arrays.equals(Arrays.copyOf(raw, 8), magic)) {
            throw new IOException("invalid bootstrap metadata magic");
        }
        ByteBuffer in = ByteBuffer.wrap(raw, 8, raw.length - 8).order(ByteOrder.LITTLE_ENDIAN);
        String[] fields = new String[3];
        for (int i = 0; i < fields.length; i++) {
            if (in.remaining() < 2) {
                throw new IOException("truncated bootstrap metadata");
            }
            int length = Short.toUnsignedInt(in.getShort());
            if (in.remaining() < length) {
                throw new IOException("truncated bootstrap metadata");
            }
            ByteBuffer field = in.slice();
            field.limit(length);
            // The decoder rejects malformed UTF-8 instead of replacing it.
            fields[i] = StandardCharsets.UTF_8.newDecoder().decode(field).toString();
            in.position(in.position() + length);
        }
        if (in.hasRemaining()) {
            throw new IOException("trailing bootstrap metadata bytes");
        }
        if (!fields[0].equals(packageName)) {
            throw new IOException("bootstrap metadata belongs to another package");
        }
        return new BootstrapMetadata(fields[1], fields[2].isEmpty() ? null : fields[2]);
    }
}
