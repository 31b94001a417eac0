package com.sysalix.bootstrap;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The column that holds the recovery screen's icon, texts and buttons.
 */
public final class ContentColumn extends LinearLayout {
    public ContentColumn(RecoveryScreen screen, Context context) {
        super(context);
    }
}
