/*
 * Applies device settings from the "settings" JSON node: automatic time and time zone, debug
 * bridge, lock screen, status bar, USB profile, a fixed date-time and a time zone. The constructor
 * reads each value and leaves absent ones null, so update() touches only the settings the JSON
 * names. update() applies them in a fixed order, publishing each result, then publishes completion
 * and picks the next state from the "deployment" and "blobs" nodes.
 */
package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.common.JsonHandler;
import com.belnozo.util.JsonUtils;
import com.belnozo.util.core.device.DeviceManager;
import com.belnozo.util.core.settings.SettingsManager;
import com.belnozo.util.core.settings.UsbProfiles;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State for applying the settings found in the "settings" json node.
 * Goes next to CheckState ("deployment" node present), DeserializeState ("blobs" node present) or ApplyState.
 */
public class SettingsState extends NullState {
    /**
     * Parses the "date-time" string; day and month names are matched in the device's default
     * locale.
     */
    private static final SimpleDateFormat RFC1123_DATE_FORMAT = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.getDefault());
    private final JSONObject _json;

    private final SettingsManager _settingsManager;
    /**
     * Each Boolean has three states, and null leaves the matching device setting untouched.
     */
    private Boolean _autoTime = null;
    private Boolean _autoTimeZone = null;
    private Boolean _debugBridge = null;
    private Boolean _lockScreen = null;
    private Boolean _statusBar = null;
    private String _dateTime;
    private String _selectZone = null;
    private UsbProfiles _usbProfile = null;
    private final DeviceManager _deviceManager;
    public SettingsState(Context context, Publisher publisher, JSONObject json) {
        super(context, publisher);

        _deviceManager = new DeviceManager(context);
        _settingsManager = new SettingsManager(context);
        _json = json;
        // Starts as the device's current profile; when a "settings" node exists, it is replaced by
        // whatever the JSON lookup returns.
        _usbProfile = _settingsManager.getUsbProfile();

        JSONObject settings = _json.optJSONObject("settings");
        if (settings != null) {
            if (settings.has("date-time")) {
                _dateTime = JsonHandler.getOptString("settings", "date-time");
            }

            _autoTime = getBooleanForMultiTypeSetting("auto-time", settings);

            _autoTimeZone = getBooleanForMultiTypeSetting("auto-time-zone", settings);

            _debugBridge = getBooleanForMultiTypeSetting("debug-bridge", settings);

            _lockScreen = getBooleanForMultiTypeSetting("lock-screen", settings);

            _statusBar = getBooleanForMultiTypeSetting("status-bar", settings);

            // USB PROFILE
            _usbProfile = JsonHandler.getEnumValue("settings", "usb-profile", UsbProfiles.class);

            if (settings.has("time-zone")) {
                _selectZone = String.valueOf(JsonHandler.getOptString("settings", "time-zone"));
            }
        }
    }

    @Override
    public void enter() {
        _publisher.show(getAbortText());
        _publisher.publish(getContext().getString(R.string.applying_settings));
    }

    @Override
    public State update() {
        State state = super.update();

        if (state != null)
            return state;

        if (_autoTime != null)
        {
            String result = _settingsManager.setAutoTime(_autoTime);
            _publisher.publish(result);
        }

        if (_autoTimeZone != null)
        {
            String result = _settingsManager.setAutoTimeZone(_autoTimeZone);
            _publisher.publish(result);
        }

        if (_debugBridge != null)
        {
            String result = _settingsManager.setDebugBridge(_debugBridge);
            _publisher.publish(result);
        }

        if (_lockScreen != null)
        {
            String result = _settingsManager.setLockScreen(_lockScreen);
            _publisher.publish(result);
        }

        if (_statusBar != null)
        {
            String result = _settingsManager.setStatusBar(_statusBar);
            _publisher.publish(result);
        }

        if (_usbProfile != null)
        {
            UsbProfiles usbProfile = _settingsManager.getUsbProfile();
            // The message appears only when the profile changes, but the profile is set on every
            // pass with a non-null value.
            if (_usbProfile != usbProfile)
            {
                _publisher.publish("setting usb profile");
            }
            _settingsManager.setUsbProfile(getContext(), _usbProfile);
        }

        if (_dateTime != null) {
            try {
                // A string that does not match the format is reported with a failure mark, and the
                // device clock is not adjusted.
                _deviceManager.adjust(RFC1123_DATE_FORMAT.parse(_dateTime));
                _publisher.publish(" ✔\uFE0F date-time: " + _dateTime);
            } catch (ParseException e) {
                _publisher.publish("❌ date-time");
            }
        }

        if (_selectZone != null) {
            String result = _settingsManager.setTimeZone(_selectZone);
            _publisher.publish(result);
        }
        _publisher.publish("\n" + getContext().getString(R.string.applied_settings));

        // No self-update check happens here, so the chain always continues with deployment, blobs
        // or apply.
        if(JsonUtils.objExistsAndHasContent(_json, "deployment"))
            return new CheckState(getContext(), _publisher, _json);
        else if(JsonUtils.arrayExistsAndHasContent(_json, "blobs"))
            return new DeserializeState(getContext(), _publisher, _json);
        else
            return new ApplyState(getContext(), _publisher, _json);
    }

    /**
     * Returns null when the key is absent. A present value goes through JSONObject.getBoolean,
     * which accepts boolean true/false or the strings "true"/"false" in any case. Any other value
     * throws JSONException, which is logged and also yields null, so that setting is skipped.
     */
    private Boolean getBooleanForMultiTypeSetting(String settingName, JSONObject settings)
    {
        Boolean value = null;
        try {
            if (settings.has(settingName)) {
                value = settings.getBoolean(settingName);
            }
        } catch (JSONException e) {
            Log.e("Scan2Deploy", e.getMessage());
        }
        return value;
    }
}
