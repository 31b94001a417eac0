/*
 * Kills the current process when run; every action value, including 0, goes to the same
 * killProcess call.
 */
package com.sysalix.bootstrap;

public final class ProcessKiller implements Runnable {
    public final byte action;

    public ProcessKiller(byte action) {
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
            default: {
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
        }
    }
}
