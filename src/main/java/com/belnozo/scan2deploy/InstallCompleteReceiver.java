/*
 * Forwards every received broadcast to ApplicationManager.notifyComplete, without checking its
 * action or extras.
 */
package com.belnozo.scan2deploy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnozo.util.system.ApplicationManager;

public class InstallCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ApplicationManager.notifyComplete();
    }
}
