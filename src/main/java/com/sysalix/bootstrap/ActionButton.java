package com.sysalix.bootstrap;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

/**
 * A button of the recovery screen. Its action says what a click does: 1 retry, 2 update, 3 exit.
 */
public final class ActionButton extends Button implements View.OnClickListener {
    public final RecoveryScreen screen;
    public int action;

    public ActionButton(RecoveryScreen screen, Context context, boolean primary) {
        super(context);
        this.screen = screen;
        int accent = screen.accentColor;
        int[][] states = {{-android.R.attr.state_enabled}, {}};
        if (primary) {
            // Disabled turns the fill pale and the text to the body color, so it stays readable.
            GradientDrawable fill = new GradientDrawable();
            fill.setCornerRadius(screen.dpToPx(24));
            fill.setColor(new ColorStateList(states, new int[]{(accent & 0xffffff) | 0x40000000, accent}));
            setBackground(fill);
            setTextColor(new ColorStateList(states, new int[]{screen.bodyColor, 0xffffffff}));
        } else {
            setBackground(null);
            setPadding(screen.dpToPx(16), 0, screen.dpToPx(16), 0);
            setTextColor(new ColorStateList(states, new int[]{screen.captionColor, accent}));
        }
        setAllCaps(false);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        RapRecoveryActivity activity = screen.activity;
        switch (action) {
            case 1:
                screen.job.startRecovery(activity, screen.targetPid, false);
                break;
            case 2:
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // no store app is installed
                }
                break;
            case 3:
                activity.finish();
                break;
            default:
                break;
        }
    }
}
