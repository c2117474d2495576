/*
 * Decides whether the deployment should update this app itself and picks the next state. The
 * constructor reads "update-version" from the "update-scan2deploy" node. update() requires a
 * positive version and a non-empty "deployment" node, then asks updateScan2Deploy() whether that
 * version is acceptable. If it is, a self-update is recorded as in progress and the state moves to
 * CheckState; if not, it continues with settings, deployment, blobs or apply, as the JSON allows.
 */
package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.BuildConfig;
import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.S2dService;
import com.belnozo.scan2deploy.common.Defaults;
import com.belnozo.scan2deploy.common.SelfUpdateAppData;
import com.belnozo.util.JsonUtils;
import com.belnozo.util.system.ApplicationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfUpdateState extends NullState {
    private final JSONObject _json;
    private String _updatePath = Defaults.UpdateScan2Deploy.UPDATE_PATH;
    /**
     * Stays 0 when the node or key is missing, which update() rejects.
     */
    private int _updateVersion = 0;
    private final SelfUpdateAppData _selfUpdateAppData;

    public SelfUpdateState(Context context, Publisher publisher, JSONObject json) {
        super(context, publisher);
        _json = json;
        _selfUpdateAppData = new SelfUpdateAppData(context);

        JSONObject updateJsonObject = _json.optJSONObject("update-scan2deploy");
        if (updateJsonObject != null && updateJsonObject.length() != 0) {
            Log.d("Scan2Deploy", "UpdateScan2Deploy is not null--attempting update");
            _updateVersion = updateJsonObject.optInt("update-version", _updateVersion);
        }
    }

    @Override
    public void enter() {
        _publisher.show(getAbortText());
        _publisher.publish(getContext().getString(R.string.updating), getContext().getString(R.string.app_name));
    }

    @Override
    public State update() {
        State state = super.update();
        if (state != null)
            return state;

        // A version of 0 or below, including the default, fails before any package comparison.
        if (_updateVersion <= 0) {
            _publisher.publish("\r" + getContext().getString(R.string.abort_update_version));
            return new ErrorState(getContext(), _publisher, _json, getFailedText());
        }
        // The update needs a deployment node; without one the state fails instead of skipping the
        // update.
        if (!JsonUtils.objExistsAndHasContent(_json, "deployment")) {
            _publisher.publish("\r" + getContext().getString(R.string.abort_update_deployment));
            return new ErrorState(getContext(), _publisher, _json, getFailedText());
        }

        if (updateScan2Deploy(_json, _publisher, getContext())) {
            // InflateState later reads this in-progress flag and goes to ApplyState instead of
            // deserializing blobs.
            _selfUpdateAppData.setSelfUpdateInProgress(true);
            _selfUpdateAppData.setIsEnterprise(S2dService.isEnterprise);

            return new CheckState(getContext(), _publisher, _json);
        }
        // Reached only when updateScan2Deploy() declined the update.
        if (JsonUtils.objExistsAndHasContent(_json, "settings"))
            return new SettingsState(getContext(), _publisher, _json);
        else if (JsonUtils.objExistsAndHasContent(_json, "deployment"))
            return new CheckState(getContext(), _publisher, _json);
        else if (JsonUtils.arrayExistsAndHasContent(_json, "blobs"))
            return new DeserializeState(getContext(), _publisher, _json);
        else
            return new ApplyState(getContext(), _publisher, _json);
    }

    /**
     * Returns false at once when the "update-scan2deploy" node is missing, and publishes a message
     * for each refusal. A version below the supported minimum is refused. A negative package
     * comparison is reported as a skipped downgrade and zero as the same version, so only a
     * positive result returns true.
     */
    public static boolean updateScan2Deploy(JSONObject json, Publisher publisher, Context context) {
        int updateVersion = 0;
        try {
            updateVersion = json.getJSONObject("update-scan2deploy").optInt("update-version");
        } catch (JSONException e) {
            return false;
        }
        boolean isDowngradeForced = false;
        try {
            // A missing "global" node leaves downgrading unforced.
            isDowngradeForced = (json.getJSONObject("global").optBoolean("downgrade-preinstalled"));
        } catch (JSONException e) {
            isDowngradeForced = false;
        }

        ApplicationManager applicationManager = new ApplicationManager(context);
        if (updateVersion < Defaults.UpdateScan2Deploy.SELF_UPDATE_SUPPORTED_VERSION)
        {/* versions below 1876 are not supported */
            publisher.publish("\r" + context.getString(R.string.update_skipped_unsupported), BuildConfig.APPLICATION_ID);
            return false;
        }
        if (applicationManager.comparePackageVersion(BuildConfig.APPLICATION_ID, updateVersion) < 0)
        {
            publisher.publish(context.getString(R.string.downgrading_skipped), BuildConfig.APPLICATION_ID);
            return false;
        }
        else if ( applicationManager.comparePackageVersion(BuildConfig.APPLICATION_ID, updateVersion) == 0 )
        {
            publisher.publish(context.getString(R.string.update_skipped_same_version), BuildConfig.APPLICATION_ID);
            return false;
        }
        return true;
    }
}
