package com.belnozo.scan2deploy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class S2dReadReceiver extends BroadcastReceiver {
    
    /**
     * Handle received broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Scan2Deploy", "Action Received: " + intent.getAction());
        String barcodeData = intent.getStringExtra("BARCODE_DATA");
        if (barcodeData != null) {
            // validate pattern
            final String pattern = "^(~[0-9][0-9])(63s2d9t)([0-9]{2,4})(a|s)([A-Za-z0-9+\\/=]*)$";
            Matcher matcher = Pattern.compile(pattern).matcher(barcodeData);
            if (matcher.matches())
            {
                if ("s".equals(matcher.group(4)) && !MainActivity.active.get()) {
                    // pattern is valid -> send data to the service
                    sendToService(context,matcher.group(5));
                } else {
                    // pattern is valid -> send data to the activity
                    sendToActivity(context,barcodeData);
                }
            }
        }
        
    }
    
    /**
     * Send scanned data to MainActivity.
     *
     * @param context The Context in which the receiver is running.
     * @param data scanned string.
     *
     * The application's MainActivity is station where data can be processed.
     * It sends a broadcast intent to the MainActivity which will receive it,
     * if the MainActivity is already active. Otherwise, MainActivity is
     * started and the data string is passed to it as an extra item.
     */
    private void sendToActivity(Context context, String data) {
        
        // the main activity is already present
        if (MainActivity.active.get()) {
            // need to consume AND send the data to the activity
            context.sendBroadcast(new Intent()
                    .setAction(MainActivity.RECEIVED_FROM_SCANNER_ACTION)
                    .putExtra(MainActivity.BARCODE_DATA, data));
        }
        // the activity is NOT active! Need to start it!
        else {
            // start the main activity and pass the barcode data
            context.startActivity(new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(MainActivity.BARCODE_DATA, data));
        }
    
    }
    
    /**
     * Send scanned data to S2dService.
     *
     * @param context The Context in which the receiver is running.
     * @param data scanned string.
     *
     * Start the S2dService and send data as extra item.
     */
    private void sendToService(Context context, String data) {
        // start the service and send the data to be processed
        context.startForegroundService(new Intent(context, S2dService.class)
                .putExtra("data",data));

    }
    
}
