/*
 * A runnable demonstration rather than a check. It installs metadata naming ExampleKeyProvider,
 * launches RapRecoveryActivity with the extras a loader passes, and prints every visible screen
 * element. It then advances the main looper one second at a time until retry is enabled or the
 * activity finishes, presses retry if the screen is still open, and prints what was started and
 * the key-failures log. System properties choose the reason, retry hint, key mode, error code,
 * night mode and locale.
 */
package com.sysalix.bootstrap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the app's part, opens the recovery screen under Robolectric and presses its
 * main button. It asserts nothing, and surefire runs it only when named:
 * mvn -B -q test -Dtest=RecoveryScreenExample -Dreason=2 -DretryAfter=3000 -Dkey=good
 */
@RunWith(RobolectricTestRunner.class)
public class RecoveryScreenExample {
    /**
     * Exactly 32 ASCII bytes. The key id below is derived from them, so only an unaltered copy
     * matches it.
     */
    static final byte[] KEY = "example payload key, 32 bytes ..".getBytes(StandardCharsets.US_ASCII);

    /** The app's key provider; -Dkey=good, wrong or fail. */
    public static final class ExampleKeyProvider implements PayloadKeyProvider {
        @Override
        public byte[] acquire(ApplicationInfo ai, String keyId) throws KeyUnavailableException {
            String mode = System.getProperty("key", "good");
            if (mode.equals("fail")) {
                // The reason and retry hint are read from the same properties used for the launch
                // intent, so by default the provider's failure matches what the screen first
                // shows.
                throw new KeyUnavailableException(Integer.getInteger("reason", 0),
                        "the key server refused", Long.getLong("retryAfter", 0L));
            }
            // Returns a copy, so flipping a bit in "wrong" mode never alters KEY and later calls
            // stay consistent.
            byte[] key = KEY.clone();
            if (mode.equals("wrong")) {
                // Changing one bit is enough to give a different SHA-256, so the key no longer
                // matches the key id.
                key[0] ^= 1;
            }
            return key;
        }
    }

    /**
     * Assumes the view is a TextView. Hidden views print nothing, and disabled ones are marked.
     */
    private static void print(String what, View view) {
        if (view.getVisibility() == View.VISIBLE) {
            System.out.println(what + ": " + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
    }

    private static void printScreen(RecoveryScreen screen) {
        print("Title", screen.titleView);
        print("Message", screen.messageView);
        // The buttons print only while their container is shown, whatever each button's own
        // visibility is.
        if (screen.buttonLayout.getVisibility() == View.VISIBLE) {
            print("Button", screen.retryButton);
            print("Button", screen.updateButton);
            print("Button", screen.exitButton);
        }
        print("Footer", screen.errorCodeView);
    }

    @Test
    public void run() throws Exception {
        // Both settings are applied before the activity is built, so its resources resolve with
        // them.
        if (Boolean.getBoolean("dark")) {
            RuntimeEnvironment.setQualifiers("+night");
        }
        if (System.getProperty("locale") != null) {
            Locale.setDefault(Locale.forLanguageTag(System.getProperty("locale")));
        }
        Application app = RuntimeEnvironment.getApplication();

        // The app's base APK carries the bootstrap metadata that names its key provider.
        String keyId = IntegrityVerifier.toHex(MessageDigest.getInstance("SHA-256").digest(KEY));
        AppFixture.install("assets/rap/bootstrap-metadata.bin",
                AppFixture.metadata(app.getPackageName(), ExampleKeyProvider.class.getName(), keyId));

        // The app's loader launches the screen when its key could not be delivered.
        Intent target = new Intent().setClassName(app, app.getPackageName() + ".MainActivity");
        // 4242 is the PID the screen kills before relaunching the target, as RecoveryScreenTest
        // checks.
        Intent launch = new Intent(app, RapRecoveryActivity.class)
                .putExtra("com.sysalix.recovery.TARGET", target)
                .putExtra("com.sysalix.recovery.PID", 4242)
                .putExtra("com.sysalix.recovery.CODE", System.getProperty("code", "RAP-E1101"))
                .putExtra("com.sysalix.recovery.REASON", Integer.getInteger("reason", 0))
                .putExtra("com.sysalix.recovery.RETRY_AFTER", Long.getLong("retryAfter", 0L));
        RapRecoveryActivity activity = Robolectric.buildActivity(RapRecoveryActivity.class, launch)
                .setup().get();
        RecoveryScreen screen = activity.recoveryUi;
        // Opening the screen can start a background attempt, so the example waits for it before
        // printing.
        AppFixture.awaitRecovery();
        System.out.println("== The recovery screen");
        printScreen(screen);

        // A user waits out the countdown; the screen may retry by itself meanwhile.
        while (!activity.isFinishing() && !screen.retryButton.isEnabled()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("(1 s later)");
            AppFixture.awaitRecovery();
        }
        // A successful automatic retry has already finished the activity, leaving nothing to
        // press.
        if (!activity.isFinishing()) {
            System.out.println("== Pressing " + screen.retryButton.getText());
            screen.retryButton.performClick();
            AppFixture.awaitRecovery();
        }
        System.out.println("== Outcome");
        // Null when nothing was started. Otherwise it is the target relaunch or, for an update
        // reason, a market view intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("Started: " + (started == null ? "nothing" : started));
        System.out.println("Screen finished: " + activity.isFinishing());
        if (!activity.isFinishing()) {
            printScreen(screen);
        }
        System.out.println("== no_backup/rap/key-failures.txt");
        System.out.print(AppFixture.keyFailures());
    }
}
