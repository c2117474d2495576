/*
 * Checks a scanned JSON configuration before anything is applied and chooses the next state from
 * the sections it contains. The constructor loads the schema and the JSON into JsonHandler and
 * then reads the padlock expiry and key from it. update() runs in a fixed order. First comes an
 * optional self-update that can skip validation entirely. Then come the type fix-up, schema
 * validation, deprecation warnings, the expiry check and the key check. Any failure along the way
 * leads to ErrorState. Otherwise the first matching section, tried in the order network, update,
 * settings, deployment, blobs, picks the successor, and ApplyState is the fallback.
 */
package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.common.JsonHandler;
import com.belnozo.scan2deploy.common.UserData;
import com.belnozo.util.JsonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.everit.json.schema.Schema;
import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidateState extends NullState {
    /**
     * Expects 14 digits: four-digit year, then month, day, hour, minute and second, two digits
     * each. The instance is static, so every ValidateState shares it.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    private final UserData _userData;
    private final JSONObject _json;
    private Schema schema;
    private String _validUntil;
    private String _key;
    private Context _context;

    public ValidateState(Context context, Publisher publisher, JSONObject json) {
        super(context, publisher);
        _context = context;

        _userData = new UserData(context);
        _json = json;

        // The schema is loaded before the JSON, and the padlock fields below are read only after
        // both loads.
        JsonHandler.loadSchema(_context, _json);
        JsonHandler.loadJson(_json);

        _validUntil = JsonHandler.getOptString("padlock","valid-until");
        _key = JsonHandler.getOptString("padlock","key");
    }

    @Override
    public void enter() {
        _publisher.show(getAbortText());
        _publisher.publish(getContext().getString(R.string.validating_data));
    }

    public boolean isValidJson() {
        // A flag set on JsonHandler when the barcode's schema version could not be resolved, which
        // leaves no schema to build.
        if (JsonHandler.schemaFail ) {
            String msg = "\u274C schema version in barcode could not be found";
            _publisher.publish(msg);
            return false;
        }
        // Is this JSON valid? If not, we should produce useful errors
        // for the user to address, then stop.
        try {
            JSONObject schemaJson = JsonHandler.getSchema();
            // With defaults enabled, the validator writes schema defaults into the object it
            // checks, which is why a copy of _json is validated below and the original is left
            // unchanged.
            schema = SchemaLoader.builder()
                .useDefaults(JsonHandler.defaultFlag)
                .schemaJson(schemaJson)
                .build()
                .load()
                .build();

            JSONObject jsonCopy = new JSONObject(_json.toString());
            schema.validate(jsonCopy);
        } catch (ValidationException ex) {
            for ( String msg : ex.getAllMessages()) {
                String resultMessage;
                if (msg.contains("pattern")) {
                    // filter off the repetitious prefixes
                    resultMessage = msg.substring(StringUtils.ordinalIndexOf(msg, "/", 2) + 1);
                } else {
                    // filter off all the way up to the last path separator
                    resultMessage = msg.substring(msg.lastIndexOf('/') + 1);
                }
                msg = "\u274C " + resultMessage;
                _publisher.publish(msg);
            }
            return false;
        } catch (Exception ex) {
            Log.d("Scan2Deploy", ex.toString());
            // Errors other than validation failures are only logged at debug level, so the user
            // sees no message for them.
            return false;
        }
        return true;
    }


    /**
     * Turns a string "false" under global.oemconfig into the boolean false, so the schema sees the
     * right type. update() runs this before validation. Any other value, including the string
     * "true", is left unchanged.
     */
    public void fixJsonIssues() {
        JSONObject global = _json.optJSONObject("global");
        if (global != null) {
            try {
                Object value = global.get("oemconfig");
                if (value instanceof String && ((String)value).compareTo("false") == 0) {
                     Log.d("Scan2Deploy", "fixJsonIssues set oemconfig to false (boolean)");
                     global.put("oemconfig", false);
                }

            } catch (JSONException e) {
                // get() throws when the key is absent, so a missing oemconfig ends up here with no
                // harm done.
                Log.d("Scan2Deploy", "fixJsonIssues couldn't (or no need to) fix oemconfig");
            }
        }

    }

    private void showJsonWarnings() {
        // Warn about network fields that have no effect here.
        noEffectMessageIfPresentInNetwork("frequency-band");
        noEffectMessageIfPresentInNetwork("ephemeral");
        noEffectMessageIfPresentInNetwork("wait-for-connection");
    }

    private void noEffectMessageIfPresentInNetwork(String propName) {
        Object network = _json.optJSONObject("network");
        // Publishes one warning line for each listed property present in the network object,
        // whatever its value.
        if (network != null && ((JSONObject)network).opt(propName) != null) {
            _publisher.publish("\u26A0\uFE0F" + getContext().getString(R.string.deprecated_bold) + " " + propName + " " + getContext().getString(R.string.no_effect));
        }
    }

    @Override
    public State update() {
        State state = super.update();
        if (state != null) {
            return state;
        }
        //Check if update to scan2deploy command is present and appropriate
        if (JsonUtils.objExistsAndHasContent(_json, "update-scan2deploy")) {
            //Version before the update
            boolean old_version= JsonHandler.getVersion().contains("schema-main.json");

            //Update scan2deploy
            boolean updateFulfilled = SelfUpdateState.updateScan2Deploy(_json, new NullPublisher(), getContext());

            // Validation is skipped only when the schema in use was the old main schema and the
            // update succeeded. The update's own messages are hidden by the NullPublisher. In
            // every other case the normal checks below still run.
            if (old_version && updateFulfilled) {
                // only skip validation if update is successful
                _publisher.publish("\r" + getContext().getString(R.string.skip_validation));
                if (!JsonUtils.objExistsAndHasContent(_json, "network") && !JsonUtils.arrayExistsAndHasContent(_json, "additional-networks"))
                    return new SelfUpdateState(getContext(), _publisher, _json);
                else
                    return new NetworkConfigureState(getContext(), _publisher, _json);
            }
        }

        fixJsonIssues();

        if (!isValidJson()) {
            return new ErrorState(getContext(), _publisher, _json, getFailedText());
        }

        showJsonWarnings();

        boolean code_valid;
        try {
            Date validUntilDate = DATE_FORMAT.parse(_validUntil);
            Date today = Calendar.getInstance().getTime();
            // The code stays valid up to and including the exact second given.
            code_valid = today.before(validUntilDate) || today.equals(validUntilDate);
            if (!code_valid) {
               _publisher.publish("\r" + getContext().getString(R.string.padlock_code_expired));
            }
        } catch (ParseException e) {
            code_valid = false;
            _publisher.publish("\r" + getContext().getString(R.string.padlock_date_malformed));
        }

        if (!code_valid) {
            return new ErrorState(getContext(), _publisher, _json, getFailedText());
        }

        // validate unlock code against stored user credentials
        // if user hasn't configured a credential, this "is valid"
        String localKey = _userData.getKey("");
        // An empty stored key means no credential is set, so any scanned key passes. Otherwise the
        // two must match exactly, and a missing scanned key fails.
        if (!localKey.isEmpty() && !localKey.equals(_key)) {
            _publisher.publish("\r" + getContext().getString(R.string.padlock_mismatch));
            return new ErrorState(getContext(), _publisher, _json, getFailedText());
        }

        // is there a network json section? if so, we have to connect first
        if (JsonUtils.objExistsAndHasContent(_json, "network") || JsonUtils.arrayExistsAndHasContent(_json, "additional-networks"))
            return new NetworkConfigureState(getContext(), _publisher, _json);
        //else if it has update-scan2deploy then this is the next state
        else if (JsonUtils.objExistsAndHasContent(_json, "update-scan2deploy"))
            return new SelfUpdateState(getContext(), _publisher, _json);
        // is there a settings json section? if so, sub-contract to this later
        else if (JsonUtils.objExistsAndHasContent(_json, "settings"))
            return new SettingsState(getContext(), _publisher, _json);
        // is there a deployment json section? if so, sub-contract to this later
        else if (JsonUtils.objExistsAndHasContent(_json, "deployment"))
            return new CheckState(getContext(), _publisher, _json);
        else if (JsonUtils.arrayExistsAndHasContent(_json, "blobs"))
            return new DeserializeState(getContext(), _publisher, _json);
        else {
            // Reached when none of the sections checked above has content.
            return new ApplyState(getContext(), _publisher, _json);
        }
    }
}
