package com.sysalix.bootstrap;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Clips the app icon to a rounded rectangle.
 */
public final class IconOutline extends ViewOutlineProvider {
    public final RecoveryScreen screen;

    public IconOutline(RecoveryScreen screen) {
        this.screen = screen;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), screen.dpToPx(16));
    }
}
