package com.sysalix.bootstrap;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Tracks the default network for the screen; its callbacks come on another thread, so the refresh
 * is posted to the screen's handler.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final RecoveryScreen screen;

    public NetworkWatcher(RecoveryScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onAvailable(Network network) {
        screen.offline = false;
        screen.handler.post(screen.retryTask);
    }

    @Override
    public void onLost(Network network) {
        screen.offline = true;
        screen.handler.post(screen.retryTask);
    }
}
