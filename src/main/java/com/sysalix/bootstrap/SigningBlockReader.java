package com.sysalix.bootstrap;

/**
 * A cursor over data[position, limit) of an APK Signing Block, read as u32 length-prefixed
 * sections.
 */
public final class SigningBlockReader {
    public final byte[] data;
    public int position;
    public final int limit;

    public SigningBlockReader(byte[] data, int position, int limit) {
        this.data = data;
        this.position = position;
        this.limit = limit;
    }

    /**
     * A reader over the next section's bytes; moves this reader past it.
     */
    public SigningBlockReader readSection() throws VerifyIoException {
        if (position < 0 || position > limit - 4) {
            throw new VerifyIoException("truncated APK signing section length");
        }
        long length = Integer.toUnsignedLong(IntegrityVerifier.readIntLe(data, position));
        int start = position + 4;
        if (length > limit - start) {
            throw new VerifyIoException("APK signing section exceeds its record");
        }
        position = start + (int) length;
        return new SigningBlockReader(data, start, position);
    }
}
