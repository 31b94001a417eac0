/*
 * Drives RapRecoveryActivity through Robolectric's ActivityController with the extras a loader
 * sends: target intent, failed PID, reason and retry delay. It checks the screen's texts, buttons,
 * countdown and outcomes. The fixture provider succeeds by default, so a retry relaunches the
 * target; setting AppFixture.failReason makes attempts fail with that reason.
 * KeyRecoveryManager.instance is static and cleared before every screen, and the JVM default
 * locale is restored after each test because some tests change it.
 */
package com.sysalix.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RecoveryScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes it, so tearDown can put it
     * back.
     */
    private final Locale locale = Locale.getDefault();
    private ActivityController<RapRecoveryActivity> controller;

    @Before
    public void setUp() throws Exception {
        KeyRecoveryManager.instance = null;
        AppFixture.failReason = -1;
        AppFixture.failRetryAfter = 0L;
        AppFixture.install(AppFixture.Provider.class);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * No CODE extra is added, so the assertions expect the footer to fall back to RAP-E1101.
     */
    private Intent launch(int reason, long retryAfter) {
        Intent target = new Intent().setClassName(app, "com.sysalix.bootstrap.MainActivity");
        return new Intent(app, RapRecoveryActivity.class)
                .putExtra("com.sysalix.recovery.TARGET", target)
                .putExtra("com.sysalix.recovery.PID", 4242)
                .putExtra("com.sysalix.recovery.REASON", reason)
                .putExtra("com.sysalix.recovery.RETRY_AFTER", retryAfter);
    }

    /**
     * Clearing the shared manager makes each opened screen start its own job instead of attaching
     * to the previous one. setup() brings the activity to resumed.
     */
    private RecoveryScreen open(int reason, long retryAfter) {
        KeyRecoveryManager.instance = null;
        controller = Robolectric.buildActivity(RapRecoveryActivity.class, launch(reason, retryAfter)).setup();
        return controller.get().recoveryUi;
    }

    private static String text(View view) {
        return String.valueOf(((android.widget.TextView) view).getText());
    }

    /**
     * The target must be relaunched as a new, cleared task and the screen must be finishing. The
     * mask ignores any other flags on the intent.
     */
    private void assertRelaunched() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.sysalix.bootstrap.MainActivity", started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, started.getFlags() & flags);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void showsTheReasonWithItsFooterAndButtons() {
        // Reason 2 with 3000 ms: the footer appends the reason as two digits, and retry stays
        // disabled while counting down once a second.
        RecoveryScreen screen = open(2, 3000L);
        assertEquals("Verification timed out", text(screen.titleView));
        assertEquals("Error code RAP-E1101-02", text(screen.errorCodeView));
        assertEquals("Retry (3s)", text(screen.retryButton));
        assertFalse(screen.retryButton.isEnabled());
        assertEquals("Exit", text(screen.exitButton));
        assertEquals(View.GONE, screen.updateButton.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Retry (2s)", text(screen.retryButton));

        // Reason 6 turns the main button into Update, which opens the market listing for this
        // package.
        screen = open(6, 0L);
        assertEquals("This version is no longer supported", text(screen.titleView));
        assertEquals("Update", text(screen.retryButton));
        screen.retryButton.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.sysalix.bootstrap", store.getDataString());

        // Reason 7 shows both the separate Update button and Exit.
        screen = open(7, 5000L);
        assertEquals(View.VISIBLE, screen.updateButton.getVisibility());
        assertEquals(View.VISIBLE, screen.exitButton.getVisibility());

        // Reason 5 leaves a single button labelled Exit, which finishes the screen.
        screen = open(5, 0L);
        assertEquals("This device can't be used", text(screen.titleView));
        assertEquals("Exit", text(screen.retryButton));
        assertEquals(View.GONE, screen.exitButton.getVisibility());
        screen.retryButton.performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void speaksChineseAndTurnsDark() {
        // The expected texts are the Simplified Chinese resources for reason 1. The error code and
        // countdown number stay in ASCII.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        RecoveryScreen screen = open(1, 3000L);
        assertEquals("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", text(screen.titleView));
        assertEquals("\u9519\u8bef\u7801 RAP-E1101-01", text(screen.errorCodeView));
        assertEquals("\u91cd\u8bd5\uff083 \u79d2\uff09", text(screen.retryButton));

        // The night qualifier plus zh-TW select the Traditional Chinese strings and the dark
        // palette, checked through darkMode and the title colour.
        RuntimeEnvironment.setQualifiers("+night");
        Locale.setDefault(Locale.forLanguageTag("zh-TW"));
        screen = open(1, 3000L);
        assertEquals("\u7db2\u7d61\u9023\u63a5\u5931\u6557", text(screen.titleView));
        assertTrue(screen.darkMode);
        assertEquals(-1513240, screen.titleView.getCurrentTextColor());
    }

    @Test
    public void automaticRetryShowsTheProvidersReasonAndRetryRelaunchesTarget() throws Exception {
        // Registers a running process with the failed PID so that the relaunch path can find and
        // kill it.
        ActivityManager am = (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo failed = new ActivityManager.RunningAppProcessInfo();
        failed.pid = 4242;
        shadowOf(am).setProcesses(Collections.singletonList(failed));
        AppFixture.failReason = 3;
        // With no delay the screen tries at once. The provider's reason 3 then replaces launch
        // reason 2 on screen and is written to the key-failures log.
        RecoveryScreen screen = open(2, 0L);
        AppFixture.awaitRecovery();
        assertEquals("Service busy", text(screen.titleView));
        assertEquals("Error code RAP-E1101-03", text(screen.errorCodeView));
        assertTrue(AppFixture.keyFailures().contains("\"reason\":3,"));

        // Later attempts succeed. The button shows no countdown because the failure carried no
        // retry hint.
        AppFixture.failReason = -1;
        assertEquals("Retry", text(screen.retryButton));
        screen.retryButton.performClick();
        AppFixture.awaitRecovery();
        assertRelaunched();
        assertTrue(ShadowProcess.wasKilled(4242));
    }

    @Test
    public void pollsWhenTheDelayEndsAndOnlyWhileOnline() throws Exception {
        // Reason 3 with 2000 ms. Losing the network before the delay ends means no attempt is made
        // when it expires, so the job stays failed (state 2) and retry is enabled.
        RecoveryScreen screen = open(3, 2000L);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback network = shadowOf(cm).getNetworkCallbacks().iterator().next();
        network.onLost(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, screen.job.state);
        assertEquals("Retry", text(screen.retryButton));

        // Connectivity coming back triggers the attempt, which now succeeds and relaunches the
        // target.
        network.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        AppFixture.awaitRecovery();
        assertRelaunched();
    }

    @Test
    public void newIntentReplacesTheReason() {
        RecoveryScreen screen = open(6, 0L);
        // A new intent to the single-top activity replaces both reason and code on the same
        // screen.
        controller.newIntent(launch(10, 0L).putExtra("com.sysalix.recovery.CODE", "RAP-E1102"));
        assertEquals("The installation is damaged", text(screen.titleView));
        assertEquals("Error code RAP-E1102-10", text(screen.errorCodeView));
    }

    @Test
    public void recreationKeepsStatePauseDetachesAndFinishingReleasesTheProcess() {
        RecoveryScreen screen = open(4, 3000L);
        KeyRecoveryManager job = screen.job;
        // Recreation must reuse the same job, held by the static instance, and keep the reason
        // text.
        controller.recreate();
        screen = controller.get().recoveryUi;
        assertSame(job, screen.job);
        assertEquals("Too many attempts", text(screen.titleView));

        // Pausing detaches the callback, so the label stays at 3s while two seconds pass. Resuming
        // reattaches it and shows the real remainder, 1s.
        controller.pause();
        assertNull(job.callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Retry (3s)", text(screen.retryButton));
        controller.resume();
        assertSame(screen, job.callback);
        assertEquals("Retry (1s)", text(screen.retryButton));

        // After Exit and destroy, the screen's own process is killed exactly 500 ms later, not at
        // 499.
        screen.exitButton.performClick();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
