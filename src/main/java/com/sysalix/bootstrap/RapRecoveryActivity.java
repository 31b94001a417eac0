/*
 * Shows a recovery screen and ties it to the process-wide KeyRecoveryManager. onCreate reads the
 * target intent, pid, error id, reason and retry delay from the launching intent into a new
 * RecoveryScreen. It then attaches this activity to the shared manager, sets up system-bar drawing
 * and a color palette, and builds the whole view tree in code. Last, it starts watching
 * connectivity and may trigger one automatic retry. onResume and onPause set and clear the screen
 * as the manager's callback, and onNewIntent reloads the extras into the same screen. onDestroy
 * detaches and, when the owning instance finishes, schedules the manager's release 500 ms later;
 * every manager field is read or written under the manager's monitor.
 */
package com.sysalix.bootstrap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The {@code Activity} of the recovery screen. Builds the view hierarchy, keeps its state in a
 * {@link RecoveryScreen} and attaches itself to the shared {@link KeyRecoveryManager}.
 */
public final class RapRecoveryActivity extends Activity {

    // The recovery screen's views, colors and state.
    public RecoveryScreen recoveryUi;

    public RapRecoveryActivity() {
    }

    // ============================== Activity lifecycle ================================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        int sdk = Build.VERSION.SDK_INT;
        // The Material no-action-bar theme is applied unless both the device and the target SDK
        // are at API 35 or above. It is set before super.onCreate so the window is created with
        // it.
        if (sdk < 35 || getApplicationInfo().targetSdkVersion < 35) {
            setTheme(android.R.style.Theme_Material_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        RecoveryScreen screen = new RecoveryScreen(this);
        this.recoveryUi = screen;
        // A non-null saved state means the activity is being re-created, and that changes how the
        // retry schedule is handled below.
        boolean restored = savedInstanceState != null;
        Intent intent = screen.activity.getIntent();
        screen.launchIntent = intent.getParcelableExtra("com.sysalix.recovery.TARGET");
        screen.targetPid = intent.getIntExtra("com.sysalix.recovery.PID", 0);
        // A missing CODE extra falls back to the default error id, so errorId is never null after
        // this point.
        if ((screen.errorId = intent.getStringExtra("com.sysalix.recovery.CODE")) == null) {
            screen.errorId = "RAP-E1101";
        }
        // The reason and the retry delay read below are handed to the manager's retry scheduling,
        // not kept on the screen.
        int reason = intent.getIntExtra("com.sysalix.recovery.REASON", 0);
        KeyRecoveryManager controller;
        // The singleton is created lazily under the class lock, so activities created at the same
        // time share one manager.
        synchronized (KeyRecoveryManager.class) {
            controller = KeyRecoveryManager.instance;
            if (controller == null) {
                controller = new KeyRecoveryManager();
                KeyRecoveryManager.instance = controller;
            }
        }
        screen.job = controller;
        RapRecoveryActivity activity = screen.activity;
        synchronized (controller) {
            // Removing a pending releaseTask cancels a release that an earlier finishing instance
            // posted from onDestroy. Without it, the manager could be released while this activity
            // is using it.
            controller.mainHandler.removeCallbacks(controller.releaseTask);
            controller.activity = activity;
        }
        long retryAfter = intent.getLongExtra("com.sysalix.recovery.RETRY_AFTER", 0L);
        // A re-created activity schedules a retry only while the manager is in state 0, so a
        // recovery already in progress is not restarted. A fresh launch always reschedules with
        // the intent's reason and delay.
        if (restored) {
            synchronized (controller) {
                if (controller.state == 0) {
                    controller.scheduleRetry(reason, retryAfter);
                }
            }
        } else {
            controller.rescheduleRetry(reason, retryAfter);
        }

        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        // The condition is the exact negation of the theme test above. Below API 30 the deprecated
        // layout flags give full-screen layout; from API 30 to 34 Api30Support is used instead.
        boolean edgeToEdge = sdk >= 35 && activity.getApplicationInfo().targetSdkVersion >= 35;
        if (!edgeToEdge) {
            if (sdk >= 30) {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                Api30Support.layoutEdgeToEdge(window);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
        // Clear translucent status/navigation, draw the system bar backgrounds ourselves.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // The window paints the bar areas itself, so the background set later shows behind the
        // status and navigation bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (sdk >= 28) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // ALWAYS exists from API 30, SHORT_EDGES below it.
            Api28Support.setCutoutMode(attributes, sdk >= 30
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            window.setAttributes(attributes);
        }
        // In edge-to-edge mode the bar icon color goes through the insets controller. Passing 0 in
        // dark mode clears both light-bar appearance bits.
        if (edgeToEdge) {
            Api35Support.prepareWindow(window);
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                // Light status and navigation bar appearance (dark icons) on the light
                // background; dark mode clears both.
                Api30Support.setBarsAppearance(insetsController, screen.darkMode ? 0
                        : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        }

        boolean dark = screen.darkMode;
        // The darkMode flag picks one of two fixed palettes for the window background and the
        // three text colors that the views below use.
        int background = dark ? -15592942 : Color.WHITE;
        screen.titleColor = dark ? -1513240 : -14736599;
        screen.bodyColor = dark ? -5855578 : -10196365;
        screen.captionColor = dark ? -9474193 : -7367266;
        // Use the app's primary or accent color when it is neither too dark, too light nor too grey.
        int accent;
        // In this labeled block, break resolved skips the fallback assignment. Ending the loop
        // without a match, having no theme, or catching a RuntimeException all reach the fallback,
        // so accent is always assigned.
        resolved: {
            try {
                int themeRes = activity.getApplicationInfo().theme;
                if (themeRes != 0) {
                    Resources.Theme theme = activity.getResources().newTheme();
                    theme.applyStyle(themeRes, true);
                    TypedValue value = new TypedValue();
                    int[] attrs = {android.R.attr.colorPrimary, android.R.attr.colorAccent};
                    // colorPrimary is tried before colorAccent, and the first one that resolves to
                    // a literal color and passes the test below wins.
                    for (int index = 0; index < 2; index++) {
                        if (theme.resolveAttribute(attrs[index], value, true)) {
                            int type = value.type;
                            if (type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) {
                                int color = value.data;
                                // Luminance is a weighted channel sum scaled to 0..1, and chroma
                                // is the max channel minus the min channel. For (200,40,40),
                                // luminance is (42.52+28.608+2.888)/255 ≈ 0.29 and chroma is 160,
                                // so the color is accepted. Grey (128,128,128) has chroma 0 and is
                                // rejected.
                                double luminance = (Color.red(color) * 0.2126 + Color.green(color) * 0.7152
                                        + Color.blue(color) * 0.0722) / 255.0;
                                int chroma = Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)))
                                        - Math.min(Color.red(color), Math.min(Color.green(color), Color.blue(color)));
                                if (luminance > 0.08 && luminance < 0.62 && chroma > 40) {
                                    // Forcing the alpha byte to full keeps a translucent theme
                                    // color from blending with the background.
                                    accent = value.data | 0xff000000;
                                    break resolved;
                                }
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                // fall back to the default accent
            }
            accent = -15304705;
        }
        screen.accentColor = accent;

        activity.getWindow().setBackgroundDrawable(new ColorDrawable(background));
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(background);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        // The 56dp bottom padding keeps scrolled content clear of the error-code footer, which is
        // pinned to the bottom of root outside the ScrollView.
        scroll.setPadding(0, 0, 0, screen.dpToPx(56));
        ViewGroup scrollContent = new FrameLayout(activity);
        scroll.addView(scrollContent, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        ContentColumn column = new ContentColumn(screen, activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(screen.dpToPx(32), screen.dpToPx(16), screen.dpToPx(32), screen.dpToPx(16));
        ApplicationInfo applicationInfo = activity.getApplicationInfo();
        PackageManager packageManager = activity.getPackageManager();
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(packageManager.getApplicationIcon(applicationInfo));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setOutlineProvider(new IconOutline(screen));
        // The icon is clipped to the shape supplied by IconOutline and drawn at a fixed 72dp
        // square.
        icon.setClipToOutline(true);
        column.addView(icon, new LinearLayout.LayoutParams(screen.dpToPx(72), screen.dpToPx(72)));
        TextView label = screen.createTextView(String.valueOf(packageManager.getApplicationLabel(applicationInfo)),
                screen.captionColor, 13, false);
        int labelMargin = screen.dpToPx(10);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        labelParams.topMargin = labelMargin;
        column.addView(label, labelParams);
        // The title and message start empty and keep references on the screen. updateUi, called
        // from onResume and onNewIntent, fills them later.
        TextView title = screen.titleView = screen.createTextView("", screen.titleColor, 21, true);
        int titleMargin = screen.dpToPx(36);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.topMargin = titleMargin;
        column.addView(title, titleParams);
        (screen.messageView = screen.createTextView("", screen.bodyColor, 15, false)).setLineSpacing(screen.dpToPx(3), 1.0F);
        TextView message = screen.messageView;
        int messageMargin = screen.dpToPx(10);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        messageParams.topMargin = messageMargin;
        column.addView(message, messageParams);
        ViewGroup actionFrame = new FrameLayout(activity);
        // The retry button and the progress row share this 48dp frame. The progress row starts
        // GONE, so it can take the button's place without shifting the layout.
        actionFrame.addView(screen.retryButton = new ActionButton(screen, activity, true),
                new FrameLayout.LayoutParams(MATCH_PARENT, screen.dpToPx(48)));
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(MATCH_PARENT, screen.dpToPx(48));
        frameParams.topMargin = screen.dpToPx(36);
        column.addView(actionFrame, frameParams);
        LinearLayout actionRow = new LinearLayout(activity);
        screen.buttonLayout = actionRow;
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER);
        (screen.updateButton = new ActionButton(screen, activity, false))
                .setText(screen.localize("\u524d\u5f80\u66f4\u65b0", "\u524d\u5f80\u66f4\u65b0", "Update"));
        // The update button's text comes from localize with three variants. Action codes 2 and 3
        // tell it apart from the exit button added next.
        ActionButton update = screen.updateButton;
        update.action = 2;
        actionRow.addView(update, new LinearLayout.LayoutParams(WRAP_CONTENT, screen.dpToPx(44)));
        ActionButton secondary = new ActionButton(screen, activity, false);
        screen.exitButton = secondary;
        secondary.action = 3;
        actionRow.addView(secondary, new LinearLayout.LayoutParams(WRAP_CONTENT, screen.dpToPx(44)));
        int rowMargin = screen.dpToPx(8);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rowParams.topMargin = rowMargin;
        column.addView(actionRow, rowParams);
        LinearLayout progressRow = new LinearLayout(activity);
        progressRow.setOrientation(LinearLayout.HORIZONTAL);
        progressRow.setGravity(Gravity.CENTER);
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminate(true);
        // The spinner is tinted with the accent resolved above, so it matches the app's theme
        // color when one passed the test.
        spinner.setIndeterminateTintList(ColorStateList.valueOf(screen.accentColor));
        progressRow.addView(spinner, new LinearLayout.LayoutParams(screen.dpToPx(20), screen.dpToPx(20)));
        screen.statusView = screen.createTextView("", screen.bodyColor, 14, false);
        LinearLayout.LayoutParams progressTextParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        progressTextParams.leftMargin = screen.dpToPx(10);
        progressRow.addView(screen.statusView, progressTextParams);
        progressRow.setVisibility(View.GONE);
        screen.progressLayout = progressRow;
        actionFrame.addView(progressRow, new FrameLayout.LayoutParams(MATCH_PARENT, screen.dpToPx(48)));
        scrollContent.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        screen.errorCodeView = screen.createTextView("", screen.captionColor, 12, false);
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        footerParams.bottomMargin = screen.dpToPx(24);
        root.addView(screen.errorCodeView, footerParams);
        // The insets listener is set before setContentView, and requestApplyInsets then asks for
        // insets to be dispatched to it for the new content.
        root.setOnApplyWindowInsetsListener(new InsetsListener());
        screen.activity.setContentView(root);
        root.requestApplyInsets();

        ConnectivityManager connectivity = (ConnectivityManager) screen.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkWatcher callback = new NetworkWatcher(screen);
            try {
                // The initial offline flag comes from the active network before the callback is
                // registered. If registration throws, networkCallback stays null and onDestroy
                // skips unregistering.
                screen.offline = connectivity.getActiveNetwork() == null;
                connectivity.registerDefaultNetworkCallback(callback);
                screen.networkCallback = callback;
            } catch (RuntimeException e) {
                // network monitoring is optional
            }
        }
        // One automatic retry when online and the backoff allows it.
        if (!screen.offline) {
            // The manager lock is taken before the backoff lock. The autoRetryUsed flag allows at
            // most one automatic attempt per backoff instance, even across re-creations. A
            // negative retryDelay means the backoff blocks an immediate retry.
            synchronized (controller) {
                BackoffTimer backoff = controller.backoff;
                int failureReason = controller.errorCode;
                boolean retryNow;
                synchronized (backoff) {
                    if (backoff.autoRetryUsed) {
                        retryNow = false;
                    } else {
                        backoff.autoRetryUsed = true;
                        retryNow = backoff.retryDelay(failureReason, 0L) >= 0L;
                    }
                }
                if (retryNow) {
                    controller.recoverFromActivity(activity, screen.targetPid);
                }
            }
        }
        boolean pastFirstPhase;
        synchronized (controller) {
            // errorShown starts true unless the manager is still in state 1.
            pastFirstPhase = controller.state != 1;
        }
        screen.errorShown = pastFirstPhase;
    }

    @Override
    public final void onDestroy() {
        RecoveryScreen screen = this.recoveryUi;
        KeyRecoveryManager controller = screen.job;
        Activity activity = screen.activity;
        boolean wasOwner;
        synchronized (controller) {
            // The manager's reference is cleared only if it still points at this activity. An
            // older instance destroyed after a newer one attached leaves the newer one in place.
            if (controller.activity == activity) {
                controller.activity = null;
                if (activity.isFinishing() && controller.state == 4) {
                    synchronized (RecoveryRegistry.class) {
                    }
                }
                wasOwner = true;
            } else {
                wasOwner = false;
            }
        }
        // pollTask is cancelled here as well as in onPause. retryTask is cancelled only in
        // onPause.
        screen.handler.removeCallbacks(screen.pollTask);
        if (screen.networkCallback != null) {
            try {
                ((ConnectivityManager) screen.activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .unregisterNetworkCallback(screen.networkCallback);
            } catch (RuntimeException e) {
                // already unregistered
            }
            screen.networkCallback = null;
        }
        // The release is delayed 500 ms, and only when this activity is finishing and owned the
        // manager. A new instance arriving within that window cancels it through removeCallbacks
        // in onCreate or onNewIntent.
        if (screen.activity.isFinishing() && wasOwner) {
            synchronized (controller) {
                controller.mainHandler.removeCallbacks(controller.releaseTask);
                controller.mainHandler.postDelayed(controller.releaseTask, 500L);
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so that activity.getIntent() below returns the new extras rather
        // than the original launch intent.
        setIntent(intent);
        RecoveryScreen screen = this.recoveryUi;
        // Clearing finished lets the same screen run again for the new request.
        screen.finished = false;
        KeyRecoveryManager controller = screen.job;
        Activity activity = screen.activity;
        synchronized (controller) {
            controller.mainHandler.removeCallbacks(controller.releaseTask);
            controller.activity = activity;
        }
        Intent current = activity.getIntent();
        screen.launchIntent = current.getParcelableExtra("com.sysalix.recovery.TARGET");
        screen.targetPid = current.getIntExtra("com.sysalix.recovery.PID", 0);
        if ((screen.errorId = current.getStringExtra("com.sysalix.recovery.CODE")) == null) {
            screen.errorId = "RAP-E1101";
        }
        // Unlike the restored path in onCreate, a new intent always reschedules with its own
        // reason and delay.
        screen.job.rescheduleRetry(current.getIntExtra("com.sysalix.recovery.REASON", 0),
                current.getLongExtra("com.sysalix.recovery.RETRY_AFTER", 0L));
        // The views are refreshed right away because onResume may not follow if the activity is
        // already resumed.
        screen.updateUi();
    }

    @Override
    public final void onPause() {
        RecoveryScreen screen = this.recoveryUi;
        screen.resumed = false;
        KeyRecoveryManager controller = screen.job;
        synchronized (controller) {
            // Clearing the callback stops the manager from reporting to a paused screen. The
            // handler tasks are removed so no retry or poll fires while paused.
            controller.callback = null;
        }
        screen.handler.removeCallbacks(screen.retryTask);
        screen.handler.removeCallbacks(screen.pollTask);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        RecoveryScreen screen = this.recoveryUi;
        screen.resumed = true;
        KeyRecoveryManager controller = screen.job;
        synchronized (controller) {
            // The callback is attached before updateUi so the screen catches up on anything that
            // changed while paused and then receives later changes.
            controller.callback = screen;
        }
        screen.updateUi();
    }

    public RapRecoveryActivity(int variant) {
    }
}
