package com.sysalix.bootstrap;

/**
 * Kind 0 is the countdown tick, which only refreshes the screen; kind 1 is the poll, which first
 * tries the key recovery.
 */
public final class RetryTask implements Runnable {
    public final RecoveryScreen screen;
    public final byte kind;

    public RetryTask(RecoveryScreen screen, byte kind) {
        this.screen = screen;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            screen.job.recoverFromActivity(screen.activity, screen.targetPid);
        }
        screen.updateUi();
    }
}
