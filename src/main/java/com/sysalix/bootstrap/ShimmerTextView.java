package com.sysalix.bootstrap;

import android.content.Context;
import android.widget.TextView;

public final class ShimmerTextView extends TextView {
    public ShimmerTextView(Context context) {
        super(context);
    }
}
