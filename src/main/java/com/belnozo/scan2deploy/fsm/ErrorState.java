/*
 * Cleans up after a failed deployment step and returns to barcode scanning. On entry it clears the
 * stager-deployment flag, deletes the working archive and any recorded inflated files, and removes
 * networks the profile marks for staging. It then shows the abort text with the failure message,
 * clears self-update data and reports an error status to a running service; update() then always
 * hands over to a fresh BarcodeState.
 */
package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.S2dService;
import com.belnozo.scan2deploy.common.AppPreferences;
import com.belnozo.scan2deploy.common.SelfUpdateAppData;
import com.belnozo.util.core.network.NetworkConfigurator;
import com.belnozo.util.io.FileSystem;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorState extends NullState {
    /**
     * Defaults to an empty object so a null profile from the caller, as ExtractDataState passes,
     * still lets enter() run; the missing deployment section then just skips archive deletion.
     */
    private JSONObject _json = new JSONObject();
    private final String _message;
    private final SelfUpdateAppData _selfUpdateAppData;

    public ErrorState(Context context, Publisher publisher, JSONObject json, String message) {
        super(context, publisher);

        _message = message;
        _selfUpdateAppData = new SelfUpdateAppData(context);

        if (json != null) {
            _json = json;
        }
    }

    @Override
    public void enter() {
        AppPreferences preferences = new AppPreferences(_context, AppPreferences.File.ENTERPRISE);
        preferences.put(AppPreferences.Enterprise.IS_STAGER_DEPLOYMENT, false);

        if (S2dService.isEnterprise)
            preferences.put(AppPreferences.Enterprise.SKIP_ENTERPRISE_KEY, true);

        try {
            // getJSONObject throws when there is no deployment section, and the empty catch then
            // skips the archive deletion; a missing storage-type counts as none.
            String storageType = _json.getJSONObject("deployment").optString("storage-type", "none");
            if (!S2dService.isEnterprise && storageType.equalsIgnoreCase("none")) {
                File tarFile = new File(_json.getJSONObject("deployment").optString("working-archive", "/sdcard/Download/scan2deploy.archive"));

                Log.d("Scan2Deploy", "Cleanup: deleting tar file - " + tarFile.getAbsolutePath());
                FileSystem.delete(tarFile);
            }
        } catch (JSONException e) {}

        AppPreferences cPref = new AppPreferences(_context, AppPreferences.File.CLEANUP);
        String fileToDelete = cPref.getString(AppPreferences.Cleanup.INFLATED_FILES_KEY, "");
        // The recorded comma-separated list is removed before the files are deleted, so it is
        // consumed once; for example "a,b" deletes a and b.
        cPref.remove(AppPreferences.Cleanup.INFLATED_FILES_KEY);
        FileSystem.deleteAll(fileToDelete.split(","));

        // Remove networks with right availability
        NetworkConfigurator configurator = new NetworkConfigurator(_context, _publisher);
        JSONArray allNetworks = configurator.getNetworksByAvailability(_json, "staging");
        if (allNetworks.length() > 0) {
            _publisher.publish(_context.getString(R.string.removing_staged_networks));
            configurator.removeNetworks(allNetworks);
        }

        _publisher.show(getAbortText());
        _publisher.publish(_message);

        _selfUpdateAppData.clearAll();

        // The error status is written to the service feedback only while the service is running.
        if (S2dService.isRunning){
            try {
                S2dService.feedbackJson.put(S2dService.STATUS_KEY, "error");
            } catch (JSONException e) {
                Log.d("Scan2Deploy", e.getMessage());
            }
        }
    }

    @Override
    public State update() {
        return new BarcodeState(getContext(), _publisher);
    }
}
