package com.sysalix.bootstrap;

/**
 * The payload key could not be delivered. The reason (0..13) chooses the recovery screen's words.
 */
public final class KeyUnavailableException extends Exception {
    public final int reason;
    // 0 when the provider was given no retry time.
    public final long retryAfterMillis;

    public KeyUnavailableException(int reason, String message) {
        this(reason, message, 0L);
    }

    public KeyUnavailableException(int reason, String message, long retryAfterMillis) {
        super(message);
        this.reason = reason;
        this.retryAfterMillis = retryAfterMillis;
    }

    /**
     * A refused device (5), an unsupported version (6) and a damaged installation (10) do not
     * get better by retrying.
     */
    public static boolean isRetryable(int reason) {
        return reason != 5 && reason != 6 && reason != 10;
    }
}
