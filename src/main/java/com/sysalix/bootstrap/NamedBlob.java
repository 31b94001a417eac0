package com.sysalix.bootstrap;

/**
 * An APK entry's name, size and SHA-256 digest.
 */
public final class NamedBlob {
    public final String name;
    public final long size;
    public final byte[] payload;

    public NamedBlob(String name, long size, byte[] payload) {
        this.name = name;
        this.size = size;
        this.payload = payload;
    }
}
