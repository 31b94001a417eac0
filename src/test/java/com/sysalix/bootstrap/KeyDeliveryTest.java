/*
 * Checks how the payload key is delivered and how failures are recorded. prepareKeyDelivery gets
 * APKs installed by AppFixture. It must return, throw KeyUnavailableException with a reason, or
 * throw IOException or IllegalStateException for bad metadata. A recovery job is run against a
 * failing fixture provider to check its state, error code, retry delay and key-failures log.
 * FailureRecordWriter and BackoffTimer are driven directly. AppFixture.failReason and
 * KeyRecoveryManager.instance are static and shared by all tests, so setUp resets both.
 */
package com.sysalix.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyDeliveryTest {
    @Before
    public void setUp() {
        // -1 means the fixture provider does not fail; resetting it keeps a failure set by an
        // earlier test from leaking in.
        AppFixture.failReason = -1;
        // Without this, a test could attach to a job left by a previous test instead of starting a
        // fresh one.
        KeyRecoveryManager.instance = null;
    }

    /**
     * Maps the outcome to one number: the exception's reason when delivery is refused, or -1 when
     * prepareKeyDelivery returns normally. Any other exception propagates and fails the test.
     */
    private static int reasonOf(ApplicationInfo info) throws Exception {
        try {
            KeyRecoveryManager.prepareKeyDelivery(info);
        } catch (KeyUnavailableException e) {
            return e.reason;
        }
        return -1;
    }

    @Test
    public void prepareKeyDeliveryVerifiesTheProvidersKey() throws Exception {
        // The matching provider passes, a provider returning a different key gives reason 11, and
        // an unprovisioned one gives reason 8.
        assertEquals(-1, reasonOf(AppFixture.install(AppFixture.Provider.class)));
        assertEquals(11, reasonOf(AppFixture.install(AppFixture.WrongKeyProvider.class)));
        assertEquals(8, reasonOf(AppFixture.install(AppFixture.UnprovisionedProvider.class)));
    }

    @Test
    public void prepareKeyDeliveryRejectsBadMetadata() throws Exception {
        String provider = AppFixture.Provider.class.getName();
        String keyId = AppFixture.keyId();
        String name = "assets/rap/bootstrap-metadata.bin";
        // Each row pairs an entry name with its bytes, built by metadata from package, provider
        // class, key id and any extra fields. The last row is a bare 65537-byte buffer.
        Object[][] apks = {
                {name, AppFixture.metadata("com.other.app", provider, keyId)},
                {"assets/other.bin", AppFixture.metadata("com.sysalix.bootstrap", provider, keyId)},
                {name, AppFixture.metadata("com.sysalix.bootstrap", provider, keyId, "")},
                {name, AppFixture.metadata("com.sysalix.bootstrap", provider)},
                {name, new byte[65537]},
        };
        for (Object[] apk : apks) {
            try {
                KeyRecoveryManager.prepareKeyDelivery(AppFixture.install(apk));
                // apk[0] is only the entry name, and four rows share it, so this message does not
                // tell those rows apart.
                fail("accepted " + apk[0]);
            } catch (IOException expected) {
                // another package, no metadata entry, trailing bytes, truncated, too large
            }
        }
        // A well-formed entry whose key id is empty is treated as a state error rather than an I/O
        // error.
        try {
            KeyRecoveryManager.prepareKeyDelivery(AppFixture.install(
                    name, AppFixture.metadata("com.sysalix.bootstrap", provider, "")));
            fail("accepted a build with no key id");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void failedRecoveryIsRecordedWithTheProvidersReasonAndRetryTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppFixture.install(AppFixture.Provider.class);
        // The fixture provider now throws reason 3 with a 7000 ms retry hint.
        AppFixture.failReason = 3;
        AppFixture.failRetryAfter = 7000L;
        KeyRecoveryManager job = new KeyRecoveryManager();
        // The start must be accepted, but the attempt runs asynchronously, so awaitRecovery has to
        // come before the job is read.
        assertTrue(job.startRecovery(app, 0, false));
        AppFixture.awaitRecovery();
        // In these tests state 2 is the failed state, and errorCode holds the provider's reason.
        assertEquals(2, job.state);
        assertEquals(3, job.errorCode);
        // Compared with slack, because time passes between the failure and this read, leaving just
        // under 7000 ms.
        assertTrue(job.getRemainingMillis() > 6000L);
        // Expects exactly one JSON line, newline included: a timestamp, reason 3, attempt count 1
        // and process "recovery". The file content is the assertion message.
        assertTrue(AppFixture.keyFailures(), AppFixture.keyFailures().matches(
                "\\{\"at\":\\d+,\"reason\":3,\"attempts\":1,\"process\":\"recovery\"\\}\n"));
    }

    @Test
    public void keyFailureHistoryKeepsTheLastEightRecords() throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Ten writes with reasons 0 to 8, then 99.
        for (int reason = 0; reason < 10; reason++) {
            new FailureRecordWriter(info, reason == 9 ? 99 : reason, 5, false).run();
        }
        String[] lines = AppFixture.keyFailures().split("\n");
        assertEquals(8, lines.length);
        // The oldest kept line has reason 2, which shows that the records for reasons 0 and 1 were
        // the ones dropped.
        assertTrue(lines[0], lines[0].contains("\"reason\":2,\"attempts\":3,\"process\":\"main\""));
        // A reason outside 0..13 is written as 0.
        assertTrue(lines[7], lines[7].contains("\"reason\":0,"));
    }

    @Test
    public void backoffDoublesItsWaitAndRefusesAfterThreeAttempts() {
        BackoffTimer backoff = new BackoffTimer();
        File apk = new File("base.apk");
        // No attempt has been recorded yet, so there is no delay and the timer counts as complete.
        assertEquals(0L, backoff.retryDelay(2, 0L));
        assertTrue(backoff.isComplete(apk, 0L));
        backoff.recordAttempt(apk, 0L);
        // One attempt at t=0 gives a 5000 ms wait. A larger hint (9000) replaces it.
        assertEquals(5000L, backoff.retryDelay(2, 0L));
        assertEquals(9000L, backoff.retryDelay(2, 9000L));
        // At t=1000, 4000 ms of the 5000 ms wait remain, and that figure is left in
        // remainingMillis.
        assertFalse(backoff.isComplete(apk, 1000L));
        assertEquals(4000L, backoff.remainingMillis);
        // At exactly t=5000 the wait is over.
        assertTrue(backoff.isComplete(apk, 5000L));
        backoff.recordAttempt(apk, 5000L);
        // The second attempt doubles the wait to 10000 ms.
        assertEquals(10_000L, backoff.retryDelay(2, 0L));
        backoff.recordAttempt(apk, 15_000L);
        // After the third attempt the reason is refused with -1, and the timer never completes
        // again. remainingMillis is 0 rather than a countdown.
        assertEquals(-1L, backoff.retryDelay(2, 0L));
        assertFalse(backoff.isComplete(apk, 1_000_000L));
        assertEquals(0L, backoff.remainingMillis);
        // Attempts are kept per APK file, so another file starts untouched.
        assertTrue(backoff.isComplete(new File("other.apk"), 15_000L));
        BackoffTimer fresh = new BackoffTimer();
        // Reasons 5, 6 and 10 are refused before any attempt.
        for (int reason : new int[]{5, 6, 10}) {
            assertEquals(-1L, fresh.retryDelay(reason, 0L));
        }
    }
}
