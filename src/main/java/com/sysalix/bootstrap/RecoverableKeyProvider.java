package com.sysalix.bootstrap;

import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Recovery-facing extension of {@link PayloadKeyProvider} used by the recovery screen before it
 * resumes payload loading.
 */
public interface RecoverableKeyProvider extends PayloadKeyProvider {

    /**
     * Provisions this provider and verifies the result. The default implementation provisions,
     * then acquires the key, verifies it and wipes the returned array.
     */
    default boolean prepareRecovery(ApplicationInfo ai, String keyId)
            throws KeyUnavailableException, IOException, NoSuchAlgorithmException {
        // Returns false without acquiring a key when provisioning fails.
        if (!provision(ai, keyId)) {
            return false;
        }
        byte[] key = acquire(ai, keyId);
        // The key is wiped on both paths: before rethrowing a verification failure, and after
        // success.
        try {
            DexLoaders.verifyExternalKey(keyId, key);
        } catch (Throwable e) {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
            throw e;
        }
        Arrays.fill(key, (byte) 0);
        return true;
    }

    boolean provision(ApplicationInfo ai, String keyId);
}
