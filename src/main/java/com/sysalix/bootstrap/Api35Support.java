package com.sysalix.bootstrap;

import android.view.Window;

/**
 * Window setup for edge-to-edge on API 35.
 */
public final class Api35Support {
    public static void prepareWindow(Window window) {
        // The screen draws its own background behind the bars, so no contrast scrim is wanted.
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
