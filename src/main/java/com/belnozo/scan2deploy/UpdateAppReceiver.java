/*
 * Relaunches Scan2Deploy after a self-update from the QR data saved in SelfUpdateAppData. It
 * starts either S2dService with that data, which may first be post-processed as JSON, or
 * MainActivity with the data as an extra. Before launching, it clears the saved data and the
 * in-progress flag and marks the update complete.
 */
package com.belnozo.scan2deploy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belnozo.scan2deploy.common.SelfUpdateAppData;
import com.belnozo.scan2deploy.fsm.ExtractDataState;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAppReceiver extends BroadcastReceiver {

    private SelfUpdateAppData _selfUpdateAppData;

    @Override
    public void onReceive(Context context, Intent intent) {

        _selfUpdateAppData = new SelfUpdateAppData(context);

        String action = intent.getAction();
        Log.d("Scan2Deploy", action);
        String data  = _selfUpdateAppData.getSavedQrData();

        // With no saved QR data, nothing is relaunched and no flag is changed.
        if (data != null) {
            // relaunch Scan2Deploy
            Log.d("Scan2Deploy", "Launching Scan2Deploy Action Received: " + action);
            Intent relaunchIntent;

            if (_selfUpdateAppData.getStartService()) {
                relaunchIntent = new Intent(context, S2dService.class);
                if (_selfUpdateAppData.getPostProcessJson()) {
                    // The flag is cleared before processing, so post-processing runs once. If the
                    // result is null or the JSON fails to parse, the unprocessed data is sent.
                    _selfUpdateAppData.setPostProcessJson(false);
                    Log.d("Scan2Deploy", "Post processing json data");
                    try {
                        JSONObject postProcessedJson = ExtractDataState.processFinalJson(new JSONObject(data));
                        if (postProcessedJson != null) {
                            data = postProcessedJson.toString();
                        }
                        else {
                            Log.e("Scan2Deploy", "Error post processing json data");
                        }
                    } catch (JSONException e) {
                        Log.e("Scan2Deploy", "Error post processing json data, " + e.getMessage());
                    }
                }
                relaunchIntent.putExtra("data", data);
            }
            else {
                relaunchIntent = new Intent(context, MainActivity.class);
                relaunchIntent.putExtra(MainActivity.SAVED_QR_DATA, data);
            }

            _selfUpdateAppData.setSelfUpdateInProgress(false);
            _selfUpdateAppData.setSavedQrData(null);
            _selfUpdateAppData.setSelfUpdateComplete(true);

            // The start-service flag is not changed above, so this picks the same branch as
            // before. The service intent gets the saved enterprise flag and "json" encoding, and
            // both flags are reset so a later relaunch does not inherit them.
            if (_selfUpdateAppData.getStartService()) {
                _selfUpdateAppData.setStartService(false);
                relaunchIntent.putExtra(S2dService.ENTERPRISE_INTENT_EXTRA, _selfUpdateAppData.getIsEnterprise());
                _selfUpdateAppData.setIsEnterprise(false);
                relaunchIntent.putExtra("encoding", "json");
                context.startForegroundService(relaunchIntent);
            } else {
                // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP
                // reuses an existing MainActivity and drops the activities above it.
                relaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(relaunchIntent);
            }
        }
    }
}
