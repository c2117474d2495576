/*
 * On boot completion, starts S2dService in the foreground with the enterprise extra set, but only
 * if the enterprise archive file exists and the enterprise preferences lack the skip flag; any
 * other action is logged and ignored.
 */
package com.belnozo.scan2deploy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belnozo.scan2deploy.common.AppPreferences;
import com.belnozo.scan2deploy.common.Constants;
import com.belnozo.util.io.FileSystem;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // A null action also takes the else branch and is logged as a wrong action.
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // profile exists, start service to apply it
            if (FileSystem.exists(Constants.Files.ENTERPRISE_ARCHIVE)) {

                Log.i("Scan2Deploy", "enterprise backup archive found");

                // skip if the enterprise profile was already applied or attempted
                AppPreferences prefs = new AppPreferences(context, AppPreferences.File.ENTERPRISE);
                // The default of false means a missing key lets the service start.
                if (prefs.getBoolean(AppPreferences.Enterprise.SKIP_ENTERPRISE_KEY, false)) {
                    Log.i("Scan2Deploy", "enterprise backup profile already applied or attempted, exiting...");
                    return;
                }

                Intent serviceIntent = new Intent(context, S2dService.class);
                serviceIntent.putExtra(S2dService.ENTERPRISE_INTENT_EXTRA, true);
                // A service started this way must call startForeground shortly after starting, or
                // the system stops it.
                context.startForegroundService(serviceIntent);
                Log.i("Scan2Deploy", "started launch intent");
            }
        } else {
            Log.w("Scan2Deploy", "bailing out, wrong action received: " + action);
        }
    }
}
