/*
 * An empty broadcast receiver: onReceive ignores every context and intent it is given.
 */
package com.sysalix.bootstrap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BroadcastStubReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Intentionally does nothing.
    }
}
