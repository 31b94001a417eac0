package com.sysalix.bootstrap;

import java.nio.ByteBuffer;

/**
 * The native cross-check of the integrity action (src/main/c/nativebridge.c).
 */
public final class NativeBridge {
    static {
        System.loadLibrary("sysalix");
    }

    /**
     * Works out the action from the metadata and the observation blob, both direct buffers: 0
     * nothing changed, else 1, 2 or 3 by the metadata's algorithm; -1 when they cannot be parsed.
     */
    public static native int j(ByteBuffer rapDat, ByteBuffer status, ByteBuffer observed);
}
