package com.sysalix.bootstrap;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Calls that exist from API 30; callers check the version.
 */
public final class Api30Support {
    public static void layoutEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void setBarsAppearance(WindowInsetsController controller, int appearance) {
        controller.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
