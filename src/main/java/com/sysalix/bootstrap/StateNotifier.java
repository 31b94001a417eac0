package com.sysalix.bootstrap;

/**
 * Posted to the main thread when the key recovery changes state; refreshes the attached screen.
 */
public final class StateNotifier implements Runnable {
    public final KeyRecoveryManager manager;
    public final byte kind;

    public StateNotifier(KeyRecoveryManager manager, byte kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        RecoveryScreen screen;
        synchronized (manager) {
            screen = manager.callback;
        }
        // A paused screen is detached and refreshes itself on resume.
        if (screen != null) {
            screen.updateUi();
        }
    }
}
