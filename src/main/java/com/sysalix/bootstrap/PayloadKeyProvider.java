package com.sysalix.bootstrap;

import android.content.pm.ApplicationInfo;

import java.io.IOException;

/**
 * Supplied by the app and named in its bootstrap metadata: delivers the external payload key.
 */
public interface PayloadKeyProvider {
    byte[] acquire(ApplicationInfo ai, String keyId) throws KeyUnavailableException, IOException;
}
