/*
 * Drives the recovery screen from a shared KeyRecoveryManager job. updateUi reads the job's state
 * and errorCode under the job's lock and then takes one of four paths: it relaunches the app on
 * state 3, closes the activity on states 5 or 6, shows a "connecting" view on states 1 or 4, and
 * otherwise shows a localized error with buttons. The constructor picks the language once, and
 * localize and setPair use that choice for every text. Two RetryTask runnables run on a
 * main-looper handler. updateUi cancels both first and reposts them only from the error path, so
 * each call leaves at most one of each pending.
 */
package com.sysalix.bootstrap;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 恢复页状态与文案:按当前语言(简/繁/英)与明暗模式,根据验证任务的状态更新界面。
 */
public final class RecoveryScreen {
    public final RapRecoveryActivity activity;
    public final boolean darkMode;
    /**
     * Bound to the main looper, so retryTask and pollTask run on the UI thread, where updateUi
     * touches the views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public TextView statusView;
    public LinearLayout progressLayout;
    public TextView titleView;
    public TextView messageView;
    public TextView errorCodeView;
    public LinearLayout buttonLayout;
    public ActionButton retryButton;
    public ActionButton exitButton;
    public ActionButton updateButton;
    public ShimmerTextView shimmerView;

    /**
     * The countdown task (tag 0), posted while the retry button is disabled during backoff.
     */
    public final RetryTask retryTask = new RetryTask(this, (byte) 0);
    /**
     * The poll task (tag 1), posted after job.getRetryDelayMillis() when the screen is resumed and
     * online.
     */
    public final RetryTask pollTask = new RetryTask(this, (byte) 1);

    /**
     * Volatile so that updateUi sees writes made on another thread. It reads both before it
     * schedules pollTask.
     */
    public volatile boolean resumed;
    public volatile boolean offline;
    public int lastState;
    /**
     * Set once an error has been shown. From then on, states 1 and 4 keep the error title and
     * message and only swap in the progress view.
     */
    public boolean errorShown;
    /**
     * Once set, updateUi returns at once, so the relaunch or finish path and the releaseTask
     * scheduling run only once.
     */
    public boolean finished;
    public int retryCount;
    public int maxDelay;
    /**
     * Must be set before updateUi, because every read of state and errorCode synchronizes on it.
     */
    public KeyRecoveryManager job;
    public Intent launchIntent;
    /**
     * Prefix of the displayed error code, joined to the two-digit error number.
     */
    public String errorId;
    /**
     * Stays null until error 13 first needs it. After that it caches the channel name, or "" when
     * none is found, so the archive is scanned at most once.
     */
    public String channel;
    public int pollCount;
    public int minDelay;
    // The failed process from the PID extra, handed to the key recovery.
    public int targetPid;
    public int titleColor;
    public int bodyColor;
    public int captionColor;
    public int accentColor;
    // Registered in onCreate, unregistered in onDestroy; null while not registered.
    public NetworkWatcher networkCallback;

    /* 语言: 0 英文(默认), 1 中文, 2 繁体 */
    public final int localeIndex;

    public RecoveryScreen(RapRecoveryActivity activity) {
        this.activity = activity;
        Locale locale = Locale.getDefault();
        int lang = 0;
        // With no default locale, or any language other than those below, the index stays 0
        // (English).
        if (locale != null) {
            String l = locale.getLanguage().toLowerCase(Locale.ROOT);
            // The bare language codes "tw" and "hk" are treated as traditional Chinese.
            if (l.equals("tw") || l.equals("hk")) {
                lang = 2;
            } else if (l.equals("zh")) {
                // For "zh" the script decides first: Hant gives 2 and Hans gives 1. With no
                // script, the region decides: HK, TW or MO gives 2 and anything else gives 1. For
                // example, zh-Hant-CN gives 2, zh-HK gives 2 and zh-CN gives 1.
                String script = locale.getScript().toLowerCase(Locale.ROOT);
                if (script.equals("hant")) {
                    lang = 2;
                } else if (script.equals("hans")) {
                    lang = 1;
                } else {
                    String country = locale.getCountry().toLowerCase(Locale.ROOT);
                    lang = (country.equals("hk") || country.equals("tw") || country.equals("mo")) ? 2 : 1;
                }
            }
        }
        localeIndex = lang;
        Configuration config = activity.getResources().getConfiguration();
        // Dark mode is read only here, from the night bits of uiMode, so a later theme change does
        // not update this screen.
        boolean dark = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        darkMode = dark;
    }

    public final int dpToPx(int dp) {
        // Scales by screen density and rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 is 4.5, which becomes 5 px.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    public final TextView createTextView(String text, int color, int textSizeSp, boolean bold) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(color);
        // Scaled pixels, so the size follows the user's font scale.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        if (bold) {
            // Bold text uses the medium sans-serif family with the BOLD style.
            tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        }
        return tv;
    }

    /* 返回 {标题, 说明},按当前语言取值 */
    public final String[] setPair(String zhTitle, String zhMessage, String twTitle, String twMessage, String enTitle, String enMessage) {
        // The arguments come in pairs per language (zh, tw, en), while localize takes one string
        // per language. Element 0 is the title and element 1 is the message.
        return new String[]{localize(zhTitle, twTitle, enTitle), localize(zhMessage, twMessage, enMessage)};
    }

    public final void updateUi() {
        // Both tasks are cancelled before the finished check, so a finished screen is also left
        // with no pending countdown or poll.
        handler.removeCallbacks(retryTask);
        handler.removeCallbacks(pollTask);
        if (finished) return;

        int state;
        synchronized (job) {
            state = job.state;
        }

        // State 3 relaunches the app's own launch activity in a fresh task and closes this screen.
        if (state == 3) {
            synchronized (job) { /* flush */ }
            finished = true;

            RapRecoveryActivity host = activity;
            Intent stored = launchIntent;
            // The stored intent is copied and restricted to this package, so the saved
            // launchIntent itself is not changed.
            Intent launch = stored == null ? null : new Intent(stored).setPackage(host.getPackageName());

            ComponentName comp = launch == null ? null : launch.getComponent();
            // Falls back to the package's launcher intent when there is no stored intent, when it
            // has no explicit component, or when its component belongs to another package.
            if (launch == null || comp == null || !host.getPackageName().equals(comp.getPackageName())) {
                launch = host.getPackageManager().getLaunchIntentForPackage(host.getPackageName());
            }
            if (launch != null) {
                int flags = launch.getFlags();
                // Keeps only the masked bits of the existing flags, then adds CLEAR_TASK and
                // NEW_TASK so the launched activity starts a new task and clears the old one.
                launch.setFlags((0xFDFFFF3C & flags) | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                host.startActivity(launch);
            }
            host.finish();
            // A transition of (0, 0) turns off the closing animation for this finish.
            host.overridePendingTransition(0, 0);

            // Done under the job's lock, the same as on the state 5 and 6 path below.
            synchronized (job) {
                KeyRecoveryManager mgr = job;
                // Removing before posting keeps a single pending job.releaseTask, run 500 ms later.
                mgr.mainHandler.removeCallbacks(mgr.releaseTask);
                mgr.mainHandler.postDelayed(mgr.releaseTask, 500L);
            }
            return;
        }

        int error;
        synchronized (job) {
            error = job.errorCode;
        }

        // States 5 and 6 close the screen without relaunching the app. They still schedule the
        // job's releaseTask 500 ms later.
        if (state == 5 || state == 6) {
            finished = true;
            activity.finish();
            synchronized (job) {
                KeyRecoveryManager mgr = job;
                mgr.mainHandler.removeCallbacks(mgr.releaseTask);
                mgr.mainHandler.postDelayed(mgr.releaseTask, 500L);
            }
            return;
        }

        // States 1 and 4 show the progress view and hide all buttons. The title and message switch
        // to "Verifying" only if no error has been shown yet.
        if (state == 1 || state == 4) {
            if (!errorShown) {
                titleView.setText(localize("\u6b63\u5728\u9a8c\u8bc1", "\u6b63\u5728\u9a57\u8b49", "Verifying"));
                messageView.setText(localize("\u6b63\u5728\u5b8c\u6210\u5b89\u5168\u9a8c\u8bc1\uff0c\u8bf7\u7a0d\u5019\u3002", "\u6b63\u5728\u5b8c\u6210\u5b89\u5168\u9a57\u8b49\uff0c\u8acb\u7a0d\u5019\u3002", "Completing a security check. Please wait."));
                errorCodeView.setVisibility(View.INVISIBLE);
            }
            retryButton.setVisibility(View.INVISIBLE);
            buttonLayout.setVisibility(View.INVISIBLE);
            statusView.setText(localize("\u6b63\u5728\u8fde\u63a5\u2026", "\u6b63\u5728\u9023\u63a5\u2026", "Connecting\u2026"));
            progressLayout.setVisibility(View.VISIBLE);
            return;
        }

        // Every other state is shown as an error, keyed by errorCode. Codes without a case, such
        // as 8, 9 or anything above 13, use the default text.
        errorShown = true;
        progressLayout.setVisibility(View.GONE);

        String[] titleMsg;
        switch (error) {
            case 2:
                titleMsg = setPair("\u9a8c\u8bc1\u8d85\u65f6", "\u5b89\u5168\u9a8c\u8bc1\u8017\u65f6\u8f83\u957f\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002", "\u9a57\u8b49\u903e\u6642", "\u5b89\u5168\u9a57\u8b49\u9700\u6642\u8f03\u9577\uff0c\u8acb\u7a0d\u5f8c\u91cd\u8a66\u3002", "Verification timed out", "The security check is taking longer than expected. Please try again.");
                break;
            case 1:
                titleMsg = setPair("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", "\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002\u9996\u6b21\u6253\u5f00\u6216\u8f83\u957f\u65f6\u95f4\u672a\u4f7f\u7528\u65f6\uff0c\u9700\u8981\u8054\u7f51\u5b8c\u6210\u9a8c\u8bc1\u3002", "\u7db2\u7d61\u9023\u63a5\u5931\u6557", "\u8acb\u6aa2\u67e5\u7db2\u7d61\u5f8c\u91cd\u8a66\u3002\u9996\u6b21\u958b\u555f\u6216\u9577\u6642\u9593\u672a\u4f7f\u7528\u6642\uff0c\u9700\u8981\u9023\u63a5\u7db2\u7d61\u5b8c\u6210\u9a57\u8b49\u3002", "Can't connect", "Check your network and try again. The first launch, or a launch after a long break, needs a connection to verify the app.");
                break;
            case 3:
                titleMsg = setPair("\u670d\u52a1\u7e41\u5fd9", "\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002", "\u670d\u52d9\u7e41\u5fd9", "\u670d\u52d9\u66ab\u6642\u7121\u6cd5\u4f7f\u7528\uff0c\u8acb\u7a0d\u5f8c\u91cd\u8a66\u3002", "Service busy", "The service is temporarily unavailable. Please try again later.");
                break;
            case 4:
                titleMsg = setPair("\u64cd\u4f5c\u8fc7\u4e8e\u9891\u7e41", "\u8bf7\u7a0d\u5019\u7247\u523b\u518d\u8bd5\u3002", "\u64cd\u4f5c\u904e\u65bc\u983b\u7e41", "\u8acb\u7a0d\u5019\u7247\u523b\u518d\u8a66\u3002", "Too many attempts", "Please wait a moment and try again.");
                break;
            case 5:
                titleMsg = setPair("\u5f53\u524d\u8bbe\u5907\u65e0\u6cd5\u4f7f\u7528", "\u6b64\u8bbe\u5907\u672a\u901a\u8fc7\u5b89\u5168\u9a8c\u8bc1\u3002\u5982\u9700\u5e2e\u52a9\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u5e76\u63d0\u4f9b\u4e0b\u65b9\u9519\u8bef\u7801\u3002", "\u76ee\u524d\u88dd\u7f6e\u7121\u6cd5\u4f7f\u7528", "\u6b64\u88dd\u7f6e\u672a\u901a\u904e\u5b89\u5168\u9a57\u8b49\u3002\u5982\u9700\u5354\u52a9\uff0c\u8acb\u806f\u7d61\u5ba2\u670d\u4e26\u63d0\u4f9b\u4e0b\u65b9\u932f\u8aa4\u78bc\u3002", "This device can't be used", "This device did not pass the security check. For help, contact support with the error code below.");
                break;
            case 6:
                titleMsg = setPair("\u5f53\u524d\u7248\u672c\u5df2\u505c\u6b62\u670d\u52a1", "\u8bf7\u66f4\u65b0\u5230\u6700\u65b0\u7248\u672c\u540e\u7ee7\u7eed\u4f7f\u7528\u3002", "\u76ee\u524d\u7248\u672c\u5df2\u505c\u6b62\u670d\u52d9", "\u8acb\u66f4\u65b0\u81f3\u6700\u65b0\u7248\u672c\u5f8c\u7e7c\u7e8c\u4f7f\u7528\u3002", "This version is no longer supported", "Please update to the latest version.");
                break;
            case 7:
                titleMsg = setPair("\u5f53\u524d\u7248\u672c\u6682\u4e0d\u53ef\u7528", "\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff0c\u6216\u66f4\u65b0\u5230\u6700\u65b0\u7248\u672c\u3002", "\u76ee\u524d\u7248\u672c\u66ab\u6642\u7121\u6cd5\u4f7f\u7528", "\u8acb\u7a0d\u5f8c\u91cd\u8a66\uff0c\u6216\u66f4\u65b0\u81f3\u6700\u65b0\u7248\u672c\u3002", "This version isn't available yet", "Try again later, or update to the latest version.");
                break;
            case 10:
                titleMsg = setPair("\u5b89\u88c5\u5305\u5df2\u635f\u574f", "\u8bf7\u4ece\u5b98\u65b9\u6e20\u9053\u91cd\u65b0\u4e0b\u8f7d\u5b89\u88c5\u3002", "\u5b89\u88dd\u6a94\u5df2\u640d\u58de", "\u8acb\u5f9e\u5b98\u65b9\u6e20\u9053\u91cd\u65b0\u4e0b\u8f09\u5b89\u88dd\u3002", "The installation is damaged", "Please reinstall the app from an official source.");
                break;
            case 13:
                if (channel == null) {
                    // 渠道名取自安装包内 META-INF/channel_<名称> 条目
                    ApplicationInfo appInfo = activity.getApplicationInfo();
                    if (appInfo != null && appInfo.sourceDir != null) {
                        try (ZipFile zf = new ZipFile(appInfo.sourceDir)) {
                            Enumeration<? extends ZipEntry> entries = zf.entries();
                            while (entries.hasMoreElements()) {
                                String name = entries.nextElement().getName();
                                if (name.startsWith("META-INF/channel_")) {
                                    // "META-INF/channel_" is 17 characters long, so an entry named
                                    // META-INF/channel_google gives "google". Only the first
                                    // matching entry is used.
                                    channel = name.substring(17);
                                    break;
                                }
                            }
                            // With no matching entry the cache is set to "", so later calls skip
                            // the scan.
                            if (channel == null) channel = "";
                        } catch (IOException | RuntimeException e) {
                            // A failure to open or read the archive also caches "", so the default
                            // wording is used.
                            channel = "";
                        }
                    } else {
                        channel = "";
                    }
                }
                // A "google" channel, matched case-insensitively, gets the wording that asks for a
                // network able to reach Google services. Any other channel gets the generic
                // wording that suggests a restart.
                if ("google".equalsIgnoreCase(channel)) {
                    titleMsg = setPair("\u8bbe\u5907\u5b89\u5168\u8bc1\u4e66\u5c1a\u672a\u5c31\u7eea", "\u6b64\u8bbe\u5907\u9700\u8981\u5148\u8054\u7f51\u4e0b\u8f7d\u7cfb\u7edf\u5b89\u5168\u8bc1\u4e66\u3002\u8bf7\u8fde\u63a5\u53ef\u8bbf\u95ee Google \u670d\u52a1\u7684\u7f51\u7edc\uff08\u53ef\u5c1d\u8bd5\u5207\u6362 Wi-Fi \u6216\u79fb\u52a8\u6570\u636e\uff09\uff0c\u7a0d\u7b49\u51e0\u5206\u949f\u540e\u91cd\u8bd5\u3002", "\u88dd\u7f6e\u5b89\u5168\u8b49\u66f8\u5c1a\u672a\u5c31\u7dd2", "\u6b64\u88dd\u7f6e\u9700\u8981\u5148\u9023\u63a5\u7db2\u7d61\u4e0b\u8f09\u7cfb\u7d71\u5b89\u5168\u8b49\u66f8\u3002\u8acb\u9023\u63a5\u53ef\u4f7f\u7528 Google \u670d\u52d9\u7684\u7db2\u7d61\uff08\u53ef\u5617\u8a66\u5207\u63db Wi-Fi \u6216\u6d41\u52d5\u6578\u64da\uff09\uff0c\u7a0d\u7b49\u5e7e\u5206\u9418\u5f8c\u91cd\u8a66\u3002", "Device security certificates not ready", "This device must first download its system security certificates. Connect to a network that can reach Google services (try switching Wi-Fi or mobile data), wait a few minutes, then try again.");
                } else {
                    titleMsg = setPair("\u8bbe\u5907\u5b89\u5168\u8bc1\u4e66\u5c1a\u672a\u5c31\u7eea", "\u6b64\u8bbe\u5907\u9700\u8981\u5148\u8054\u7f51\u4e0b\u8f7d\u7cfb\u7edf\u5b89\u5168\u8bc1\u4e66\u3002\u8bf7\u786e\u8ba4\u7f51\u7edc\u8fde\u63a5\u6b63\u5e38\uff08\u53ef\u5c1d\u8bd5\u5207\u6362 Wi-Fi \u6216\u79fb\u52a8\u6570\u636e\uff09\uff0c\u7a0d\u7b49\u51e0\u5206\u949f\u540e\u91cd\u8bd5\uff1b\u82e5\u95ee\u9898\u6301\u7eed\uff0c\u8bf7\u91cd\u542f\u624b\u673a\u540e\u518d\u8bd5\u3002", "\u88dd\u7f6e\u5b89\u5168\u8b49\u66f8\u5c1a\u672a\u5c31\u7dd2", "\u6b64\u88dd\u7f6e\u9700\u8981\u5148\u9023\u63a5\u7db2\u7d61\u4e0b\u8f09\u7cfb\u7d71\u5b89\u5168\u8b49\u66f8\u3002\u8acb\u78ba\u8a8d\u7db2\u7d61\u9023\u63a5\u6b63\u5e38\uff08\u53ef\u5617\u8a66\u5207\u63db Wi-Fi \u6216\u6d41\u52d5\u6578\u64da\uff09\uff0c\u7a0d\u7b49\u5e7e\u5206\u9418\u5f8c\u91cd\u8a66\uff1b\u82e5\u554f\u984c\u6301\u7e8c\uff0c\u8acb\u91cd\u65b0\u555f\u52d5\u624b\u6a5f\u5f8c\u518d\u8a66\u3002", "Device security certificates not ready", "This device must first download its system security certificates. Check your connection (try switching Wi-Fi or mobile data), wait a few minutes, then try again. If this continues, restart your phone and try again.");
                }
                break;
            case 11:
                titleMsg = setPair("\u5b89\u5168\u9a8c\u8bc1\u672a\u5b8c\u6210", "\u8bf7\u91cd\u8bd5\u3002\u82e5\u95ee\u9898\u6301\u7eed\u51fa\u73b0\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u5e76\u63d0\u4f9b\u4e0b\u65b9\u9519\u8bef\u7801\u3002", "\u5b89\u5168\u9a57\u8b49\u672a\u5b8c\u6210", "\u8acb\u91cd\u8a66\u3002\u82e5\u554f\u984c\u6301\u7e8c\u51fa\u73fe\uff0c\u8acb\u806f\u7d61\u5ba2\u670d\u4e26\u63d0\u4f9b\u4e0b\u65b9\u932f\u8aa4\u78bc\u3002", "Security check incomplete", "Please try again. If this keeps happening, contact support with the error code below.");
                break;
            case 12:
                titleMsg = setPair("\u7cfb\u7edf\u5b89\u5168\u670d\u52a1\u6682\u65f6\u5f02\u5e38", "\u8bf7\u91cd\u8bd5\uff1b\u82e5\u95ee\u9898\u6301\u7eed\uff0c\u8bf7\u91cd\u542f\u624b\u673a\u540e\u518d\u8bd5\u3002", "\u7cfb\u7d71\u5b89\u5168\u670d\u52d9\u66ab\u6642\u7570\u5e38", "\u8acb\u91cd\u8a66\uff1b\u82e5\u554f\u984c\u6301\u7e8c\uff0c\u8acb\u91cd\u65b0\u555f\u52d5\u624b\u6a5f\u5f8c\u518d\u8a66\u3002", "System security service unavailable", "Try again. If this persists, restart your phone and try again.");
                break;
            default:
                titleMsg = setPair("\u6682\u65f6\u65e0\u6cd5\u5b8c\u6210\u9a8c\u8bc1", "\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002\u82e5\u95ee\u9898\u6301\u7eed\u51fa\u73b0\uff0c\u8bf7\u8054\u7cfb\u5ba2\u670d\u5e76\u63d0\u4f9b\u4e0b\u65b9\u9519\u8bef\u7801\u3002", "\u66ab\u6642\u7121\u6cd5\u5b8c\u6210\u9a57\u8b49", "\u8acb\u7a0d\u5f8c\u91cd\u8a66\u3002\u82e5\u554f\u984c\u6301\u7e8c\u51fa\u73fe\uff0c\u8acb\u806f\u7d61\u5ba2\u670d\u4e26\u63d0\u4f9b\u4e0b\u65b9\u932f\u8aa4\u78bc\u3002", "Verification didn't finish", "Please try again later. If this keeps happening, contact support with the error code below.");
                break;
        }

        titleView.setText(titleMsg[0]);
        messageView.setText(titleMsg[1]);
        // Numbers below 10 are padded to two digits. For example, errorId "A1" with error 5 gives
        // "A1-05", and with error 13 gives "A1-13".
        errorCodeView.setText(localize("\u9519\u8bef\u7801 ", "\u932f\u8aa4\u78bc ", "Error code ") + errorId + "-" + (error < 10 ? "0" : "") + error);
        errorCodeView.setVisibility(View.VISIBLE);

        // Exactly one of three branches below configures retryButton: retryable errors, error 6
        // (update), and everything else (exit).
        boolean retryable = KeyUnavailableException.isRetryable(error);
        int updateCode = error == 6 ? 1 : 0;

        retryButton.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.VISIBLE);
        exitButton.setVisibility(View.VISIBLE);
        // Only error 7 shows the separate update button.
        updateButton.setVisibility(error == 7 ? View.VISIBLE : View.GONE);

        if (retryable) {
            long retryMs = job.getRemainingMillis();
            if (retryMs > 0) {
                // Rounds the remaining backoff up to whole seconds. For example, 1500 ms shows
                // "Retry (2s)", 1000 ms shows 1s and 1 ms also shows 1s.
                long sec = (retryMs + 999) / 1000;
                String sub = localize("\u91cd\u8bd5\uff08" + sec + " \u79d2\uff09", "\u91cd\u8a66\uff08" + sec + " \u79d2\uff09", "Retry (" + sec + "s)");
                retryButton.setText(sub);
                retryButton.setEnabled(false);
                // Waits at most one second before retryTask runs. For example, 1500 ms remaining
                // posts it after 1000 ms, and 400 ms remaining posts it after 400 ms.
                handler.postDelayed(retryTask, Math.min(retryMs, 1000L));
            } else {
                retryButton.setText(localize("\u91cd\u8bd5", "\u91cd\u8a66", "Retry"));
                retryButton.setEnabled(true);
            }
            // action selects the retry button's behaviour: 1 here, 2 in the update branch and 3 in
            // the exit branch.
            retryButton.action = 1;
            exitButton.setText(localize("\u9000\u51fa", "\u9000\u51fa", "Exit"));
        } else if (updateCode != 0) {
            retryButton.setText(localize("\u524d\u5f80\u66f4\u65b0", "\u524d\u5f80\u66f4\u65b0", "Update"));
            retryButton.setEnabled(true);
            retryButton.action = 2;
            exitButton.setText(localize("\u9000\u51fa", "\u9000\u51fa", "Exit"));
        } else {
            retryButton.setText(localize("\u9000\u51fa", "\u9000\u51fa", "Exit"));
            retryButton.setEnabled(true);
            // Here retryButton itself is labelled Exit, so the separate exit button is hidden to
            // avoid showing two exits.
            retryButton.action = 3;
            exitButton.setVisibility(View.GONE);
        }

        // A negative delay means no poll is scheduled; a poll also needs a resumed screen that is
        // online.
        long retryDelay = job.getRetryDelayMillis();
        if (resumed && !offline && retryDelay >= 0) {
            handler.postDelayed(pollTask, retryDelay);
        }
    }

    public final String localize(String zh, String tw, String en) {
        // Index 2 picks the traditional text and index 1 the simplified text. Any other value,
        // including the default 0, picks English.
        if (localeIndex == 2) return tw;
        if (localeIndex == 1) return zh;
        return en;
    }
}
