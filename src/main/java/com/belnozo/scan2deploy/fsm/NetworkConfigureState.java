/*
 * Sets up Wi-Fi networks from the deployment JSON and then hands over to the next stage. The
 * network list and the purge flag are read once in the constructor. update() clears existing
 * networks, either all of them or only those in the list, and configures each entry meant for use
 * now. It then applies an optional sleep policy and waits for a connection when anything was
 * configured. The next state depends on whether networks were configured and on which top-level
 * nodes have content.
 */
package com.belnozo.scan2deploy.fsm;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.belnozo.scan2deploy.DeviceOwnerReceiver;
import com.belnozo.scan2deploy.R;
import com.belnozo.util.JsonUtils;
import com.belnozo.util.core.network.NetworkConfigurator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configures Wi-Fi device settings from json description provided during launch of Scan2Deploy.
 * During this procedure, Scan2Deploy distinguishes required networks (checks availability property in json file) and
 * configures them.
 *
 * If any network was configured Scan2Deploy goes to WaitState (waits for Wi-Fi connection); otherwise it goes to
 * the state of the next non-empty node (update-scan2deploy, settings, deployment, blobs) or to ApplyState.
 */

public class NetworkConfigureState extends NullState {
    private final JSONObject _json;
    private final NetworkConfigurator _networkConfigurator;
    private boolean _purge;
    /**
     * Null when the configurator finds no network list, which update() treats as an error.
     */
    private JSONArray _allNetworks;


    public NetworkConfigureState(Context context, Publisher publisher, JSONObject json) {
        super(context, publisher);

        _networkConfigurator = new NetworkConfigurator(context,publisher);
        _json = json;
        // "purge" defaults to true when the key or the "network" node is absent.
        JSONObject network = json.optJSONObject("network");
        _purge = (network == null || network.optBoolean("purge", true));
        _allNetworks = _networkConfigurator.getAllNetworks(_json);
    }

    @Override
    public void enter() {
        _publisher.show(getAbortText());
    }

    @Override
    public State update() {
        State state = super.update();

        if(state != null)
            return state;


        // Checked after the abort test, so an abort takes precedence over a missing configuration.
        if (_allNetworks == null) {
            _publisher.publish("\r" + getContext().getString(R.string.network_config_missing));
            return new ErrorState(getContext(), _publisher, _json, getFailedText());
        }

        /** Purges all pre-existing networks on the device.
         */
        if (_purge)
        {
            _networkConfigurator.removeAllNetworks();
            _publisher.publish(getContext().getString(R.string.networks_remove_all));
        }
        else
        {
            // Without purge, only networks matching the listed entries are removed, so other saved
            // networks survive while the listed ones are configured afresh below.
            _networkConfigurator.removeNetworks(_allNetworks);
        }

        int networksConfigured = 0;
        StringBuilder networkList = new StringBuilder();

        for (int i = 0; i < _allNetworks.length(); i++) {
            JSONObject netJson = _allNetworks.optJSONObject(i);

            // An entry without "availability" counts as "always"; any value other than "staging"
            // or "always" is skipped and not counted.
            String availability = netJson.optString("availability", "always");
            switch (availability) {
                case "staging":
                case "always":
                    // The first network that fails to configure ends the state with ErrorState;
                    // nothing here undoes entries configured before it.
                    if (!_networkConfigurator.configureNetwork(netJson)) {
                        return new ErrorState(getContext(), _publisher, _json, getFailedText());
                    }
                    if (networkList.length() > 0) {
                        networkList.append(", ");
                    }
                    networkList.append(netJson.optString("essid"));
                    networksConfigured++;
                    break;
                default:
                    break;
            }
        }

        if (networkList.length() > 1) {
            _publisher.publish(getContext().getString(R.string.networks_configured) + ": %s", networkList);
        }

        try {
            // if sleep policy defined, apply it
            Object obj = _allNetworks.getJSONObject(0).get("sleep-policy");
            if (obj != null) {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) _context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (devicePolicyManager != null) {
                    devicePolicyManager.setGlobalSetting(DeviceOwnerReceiver.getComponentName(_context), Settings.Global.WIFI_SLEEP_POLICY, String.valueOf(obj));
                }
            }
        } catch (JSONException e) {
            Log.d("Scan2Deploy", "Can't get network.sleep-policy");
        }

        if (networksConfigured > 0) {
            // Entered only when at least one network was configured, just before the move to
            // WaitState.
            _networkConfigurator.waitForConnection(0);
        }

        if(networksConfigured > 0)
            return new WaitState(getContext(), _publisher, _json);
        else if(JsonUtils.objExistsAndHasContent(_json, "update-scan2deploy"))
            return new SelfUpdateState(getContext(), _publisher, _json);
        else if(JsonUtils.objExistsAndHasContent(_json, "settings"))
            return new SettingsState(getContext(), _publisher, _json);
        else if(JsonUtils.objExistsAndHasContent(_json, "deployment"))
            return new CheckState(getContext(), _publisher, _json);
        else if(JsonUtils.arrayExistsAndHasContent(_json, "blobs"))
            return new DeserializeState(getContext(), _publisher, _json);
        else
            return new ApplyState(getContext(), _publisher, _json);
    }


}
