/*
 * An IOException carrying only a message, with no cause.
 */
package com.sysalix.bootstrap;

import java.io.IOException;

public final class VerifyIoException extends IOException {
    public VerifyIoException(String message) {
        super(message);
    }
}
