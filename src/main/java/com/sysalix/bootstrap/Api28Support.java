package com.sysalix.bootstrap;

import android.view.WindowManager;

/**
 * Calls that exist from API 28; callers check the version.
 */
public final class Api28Support {
    public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        attributes.layoutInDisplayCutoutMode = mode;
    }
}
