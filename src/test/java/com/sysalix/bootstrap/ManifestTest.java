/*
 * Reads the merged manifest through Robolectric's package manager. It checks the package name,
 * target SDK 34, and that the recovery activity runs single-top in its own ":rap_recovery"
 * process. It also checks that BroadcastStubReceiver is declared and registered, that it receives
 * a broadcast addressed to it, and that its onReceive accepts a null intent.
 */
package com.sysalix.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void manifestRegistersTheScreenInItsOwnProcessAndTheReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        assertEquals("com.sysalix.bootstrap", app.getPackageName());
        assertEquals(34, app.getApplicationInfo().targetSdkVersion);
        ActivityInfo screen = pm.getActivityInfo(new ComponentName(app, RapRecoveryActivity.class), 0);
        assertEquals("com.sysalix.bootstrap:rap_recovery", screen.processName);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, screen.launchMode);

        ComponentName receiver = new ComponentName(app, BroadcastStubReceiver.class);
        assertEquals(BroadcastStubReceiver.class.getName(), pm.getReceiverInfo(receiver, 0).name);
        // Robolectric registers manifest receivers with the application, and the stub is expected
        // to be the first of them.
        BroadcastReceiver stub = shadowOf(app).getRegisteredReceivers().get(0).getBroadcastReceiver();
        assertTrue(stub instanceof BroadcastStubReceiver);
        // The explicit component sends the broadcast to this receiver only. Idling the main looper
        // is what delivers it.
        app.sendBroadcast(new Intent("com.sysalix.bootstrap.PING").setComponent(receiver));
        shadowOf(Looper.getMainLooper()).idle();
        // A pending result is present only after a real broadcast delivery reached the stub.
        assertNotNull(shadowOf(stub).getOriginalPendingResult());
        // It reads nothing of the intent, so even none is accepted.
        stub.onReceive(app, null);
    }
}
