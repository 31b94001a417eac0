package com.sysalix.bootstrap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DexLoaders {
    /**
     * The key id is the lowercase hex SHA-256 of the 32-byte key; anything else fails with
     * reason 11.
     */
    public static void verifyExternalKey(String keyId, byte[] key)
            throws KeyUnavailableException, NoSuchAlgorithmException {
        if (key == null || key.length != 32 || !IntegrityVerifier.toHex(
                MessageDigest.getInstance("SHA-256").digest(key)).equals(keyId)) {
            throw new KeyUnavailableException(11, "external payload key does not match its id");
        }
    }
}
