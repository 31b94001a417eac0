package com.sysalix.bootstrap;

/**
 * A recovery failure that is not written to the key failure history.
 */
public final class RecoveryException extends RuntimeException {
}
