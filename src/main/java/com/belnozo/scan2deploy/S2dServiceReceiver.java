/*
 * Forwards a broadcast that carries barcode data or a local profile path to S2dService as a
 * foreground start, copying the encoding and the feedback package and receiver names.
 */
package com.belnozo.scan2deploy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class S2dServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Scan2Deploy", "Action Received: " + intent.getAction());
        final String data = intent.getStringExtra("data");
        final String localSourcePath = intent.getStringExtra("profile-path");

        // A broadcast with neither extra is ignored; either one alone is enough, and a missing one
        // is passed on as null.
        if(data != null || localSourcePath != null) {
            Intent s2dIntent = new Intent(context, S2dService.class);
            s2dIntent.putExtra(S2dService.LOCAL_INTENT_EXTRA, localSourcePath);
            s2dIntent.putExtra("data", data);
            s2dIntent.putExtra("encoding", intent.getStringExtra("encoding"));
            // The package and receiver are copied only as a pair.
            if (intent.getStringExtra("package") != null && intent.getStringExtra("receiver") != null) {
                s2dIntent.putExtra("package", intent.getStringExtra("package"));
                s2dIntent.putExtra("receiver", intent.getStringExtra("receiver"));
            }
            context.startForegroundService(s2dIntent);
        }
    }
}
