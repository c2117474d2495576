/*
 * Publisher with no user interface: show and quit do nothing, and publish only appends formatted
 * text to the running service's feedback.
 */
package com.belnozo.scan2deploy.fsm;

import android.util.Log;

import com.belnozo.scan2deploy.S2dService;

import org.json.JSONException;

/**
 * Shows nothing; published messages are only appended to the service feedback while the service is running
 */
public class NullPublisher implements Publisher {
    public NullPublisher() {
    }

    @Override
    public void show(String text) {
    }

    @Override
    public void publish(String format, Object... args) {
        if (S2dService.isRunning) {
            try {
                String info = S2dService.feedbackJson.getString(S2dService.INFO_KEY);
                // Reads the existing info text and appends the formatted message; a missing info
                // key throws JSONException, so nothing is appended and the error is logged.
                S2dService.feedbackJson.put(S2dService.INFO_KEY, info.concat(String.format(format, args)));
            } catch (JSONException e) {
                Log.d("Scan2Deploy", e.getMessage());
            }
        }
    }

    @Override
    public void quit() {
    }
}
