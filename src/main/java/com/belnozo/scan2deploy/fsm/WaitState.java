package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.belnozo.scan2deploy.R;
import com.belnozo.util.JsonUtils;
import com.belnozo.util.NetUtils;

import org.json.JSONObject;

/**
 * Each update() polls once for a connected network with an IP address, and gives up after _retries
 * polls.
 */
public class WaitState extends NullState {
    private static final char[] DOTS = { '.', '.', '.' };
    /**
     * Counts update() calls, not seconds, so the real timeout depends on how often update() is
     * called.
     */
    private int _retries = 120;
    private int _counter = 0;
    private final WifiManager _wifiManager;
    private final ConnectivityManager _connectivityManager;
    private final JSONObject _json;

    public WaitState(Context context, Publisher publisher, JSONObject json) {
        super(context, publisher);
        _wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _json = json;
    }

    @Override
    public void enter() {
        _publisher.show(getAbortText());
        _publisher.publish(getContext().getString(R.string.waiting_for_ip));
    }

    @Override
    public State update() {
        State state = super.update();
        if (state != null)
            return state;
        // We don't just wait for gotten IP address, we also must make sure we're connected,
        // or else we're getting a non-valid IP address. This part is what requires this
        // activity to include the "android.permission.ACCESS_NETWORK_STATE" permission.
        _publisher.publish("\r" + getContext().getString(R.string.waiting_for_ip) + "%s", new String(DOTS, 0, _counter++ % (DOTS.length + 1)));
        NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            String ipAddress = NetUtils.formatIpAddress(_wifiManager.getConnectionInfo().getIpAddress());
            int retries = 0;
            // Retries up to 10 times at 300 ms each, about 3 s. After that it continues and shows
            // 0.0.0.0.
            while (ipAddress.equals("0.0.0.0")) {
               if (++retries > 10) {
                   Log.e("Scan2Deploy", "Unable to retrieve valid IP address from system");
                   break;
               }
               try {
                   Thread.sleep(300);
               }
               catch (InterruptedException e) {
                   // ignore
               }
               ipAddress = NetUtils.formatIpAddress(_wifiManager.getConnectionInfo().getIpAddress());
               Log.d("Scan2Deploy", "IP address listed as " + ipAddress);
            }
            _publisher.publish("\r" + getContext().getString(R.string.ip_address_is), ipAddress);
            //if it has update-scan2deploy then this is the next state
            if (JsonUtils.objExistsAndHasContent(_json, "update-scan2deploy"))
                return new SelfUpdateState(getContext(), _publisher, _json);
            // is there a settings json section? if so, sub-contract to SettingsState
            if (JsonUtils.objExistsAndHasContent(_json, "settings"))
                return new SettingsState(getContext(), _publisher, _json);
            // is there a deployment json section? if so, sub-contract to CheckState
            if (JsonUtils.objExistsAndHasContent(_json, "deployment"))
                return new CheckState(getContext(), _publisher, _json);
            // if we only contain "blobs", the focus is different, de-serialize all
            if (JsonUtils.arrayExistsAndHasContent(_json, "blobs"))
                return new DeserializeState(getContext(), _publisher, _json);
            return new ApplyState(getContext(), _publisher, _json);
        } else if(_counter >= _retries) {
             // we timed out, no IP address
             _publisher.publish("\r" + getContext().getString(R.string.cant_get_address));
             return new ErrorState(getContext(), _publisher, _json, getFailedText());
        }
        // still waiting for IP address
        return null;
    }
}
