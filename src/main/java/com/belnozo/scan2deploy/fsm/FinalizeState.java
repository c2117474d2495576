/*
 * Completes a deployment. It applies padlock, launcher visibility and network settings, cleans up
 * staging files, carries out the profile's global action and sets the default home app, then
 * returns to barcode scanning with a done message. Most settings are read in the constructor from
 * JsonHandler, which must already hold the current profile, while networks and default-home come
 * from the profile object passed in. A failed network configuration or save returns ErrorState
 * with that profile and skips the later steps. enter() only announces finalizing and clears
 * self-update data; the work happens in update().
 */
package com.belnozo.scan2deploy.fsm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.belnozo.device.BootType;
import com.belnozo.device.power.PowerManager;
import com.belnozo.scan2deploy.DeviceOwnerReceiver;
import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.S2dService;
import com.belnozo.scan2deploy.common.AppPreferences;
import com.belnozo.scan2deploy.common.JsonHandler;
import com.belnozo.scan2deploy.common.SelfUpdateAppData;
import com.belnozo.scan2deploy.common.UserData;
import com.belnozo.util.core.network.NetworkConfigurator;
import com.belnozo.util.io.FileSystem;
import com.belnozo.util.system.ApplicationManager;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinalizeState extends NullState {
    private final JSONObject _json;
    private final NetworkConfigurator _networkConfigurator;
    private final ApplicationManager _applicationManager;
    private final UserData _userData;
    private final PowerManager _powerManager;
    /**
     * Every network the configurator lists from the profile, gathered once at construction;
     * update() uses it both to remove staging networks and to configure after-staging ones.
     */
    private JSONArray _allNetworks;
    /**
     * Stays null unless the profile has a settings.default-home object, in which case
     * setDefaultHome does nothing.
     */
    private JSONObject _defaultHome;

    private boolean _hideFromLauncher;
    private String _key;
    private String _state;
    private String _action;
    private File _workingArchive;
    private String _storageType;
    private static final String NAIVE_INTENT_PREFIX = "intent://";
    private static final String INTENT_REGEX = "^(?:intent:|android-app:\\/\\/).+$";
    private final SelfUpdateAppData _selfUpdateAppData;
    private boolean _backupToEnterprise;

    private static final Pattern INTENT_PATTERN = Pattern.compile(INTENT_REGEX);

    public FinalizeState(Context context, Publisher publisher, JSONObject json) {
        super(context, publisher);

        _userData = new UserData(context);
        _applicationManager = new ApplicationManager(context);
        _networkConfigurator = new NetworkConfigurator(context, publisher);
        _powerManager = new PowerManager();
        _json = json;
        // These padlock, action and deployment values come from JsonHandler rather than the json
        // argument, so they reflect whatever profile was last loaded there.
        _hideFromLauncher = JsonHandler.getOptBool("padlock", "hide-from-launcher");
        _key = JsonHandler.getOptString("padlock", "key");
        _state = JsonHandler.getOptString("padlock", "state");
        _action = JsonHandler.getOptString("global", "action");
        _workingArchive = new File(JsonHandler.getOptString("deployment", "working-archive"));
        // A missing storage type counts as none, which makes update() delete the working archive.
        _storageType = JsonHandler.getOptString("deployment", "storage-type", "none");
        _allNetworks = _networkConfigurator.getAllNetworks(_json);

        JSONObject defHome = null;
        if (_json.optJSONObject("settings") != null){
            defHome = _json.optJSONObject("settings").optJSONObject("default-home");
        }

        if (defHome != null)
            _defaultHome = defHome;

        _selfUpdateAppData = new SelfUpdateAppData(context);
        _backupToEnterprise = JsonHandler.getOptBool("global", "backup-to-enterprise");
    }

    @Override
    public void enter() {
        _publisher.show(getAbortText());
        _publisher.publish(getContext().getString(R.string.finalizing_deployment));

        _selfUpdateAppData.clearAll();
    }

    @Override
    public State update() {
        State state = super.update();
        if (state != null)
            return state;

        // Locking sets the key only when none is stored yet, so an existing key is kept; unlocking
        // clears the key only when one is stored. The padlock state is compared without regard to
        // case.
        String currentKey = _userData.getKey("");
        if (_state.equalsIgnoreCase("locked") && !_key.isEmpty() && currentKey.isEmpty()) {
            _publisher.publish("\r" + getContext().getString(R.string.padlock_lock));
            _userData.setKey(_key);
        } else if (_state.equalsIgnoreCase("unlocked") && !currentKey.isEmpty()) {
            _publisher.publish("\r" + getContext().getString(R.string.padlock_unlock));
            _userData.setKey(null);
        }

        // Set the app visibility to the launcher
        _applicationManager.setLauncherVisibility(getContext().getApplicationContext().getPackageName(), _hideFromLauncher);

        // Remove networks with right availability
        _networkConfigurator.removeNetworks(_allNetworks, "staging");

        // Configure networks with right availability
        StringBuilder allConfigured = new StringBuilder();
        // Only after-staging networks are configured here; an entry without availability defaults
        // to always and is skipped. The first failure returns ErrorState at once, leaving cleanup,
        // the global action and the default home untouched.
        for (int i = 0; i < _allNetworks.length(); i++) {
            JSONObject networkConfig = _allNetworks.optJSONObject(i);
            String availability = networkConfig.optString("availability", "always");

            switch (availability) {
                case "after-staging":
                    if (_networkConfigurator.configureNetwork(networkConfig)) {
                        allConfigured.append(networkConfig.optString("essid"));
                        allConfigured.append(", ");
                    } else {
                        return new ErrorState(getContext(), _publisher, _json, getFailedText());
                    }
                    break;
            }
        }

        // Trims the trailing separator: "A, B, " becomes "A, B".
        if (allConfigured.length() > 1) {
            allConfigured.setLength(allConfigured.length() - 2);
            _publisher.publish(getContext().getString(R.string.networks_configured) + ": " + allConfigured);
        }

        if (_allNetworks.length() != 0) {
            // The save-to-file target is taken from the first network only, while the whole list
            // is passed to save().
            JSONObject network = _allNetworks.optJSONObject(0);
            String saveFile = network.optString("save-to-file", "");
            if (!saveFile.isEmpty()) {
                _publisher.publish(getContext().getString(R.string.saving_network_config));

                if (!_networkConfigurator.save(new File(saveFile), network, _allNetworks)) {
                    _publisher.publish("\r" + getContext().getString(R.string.saving_network_config_failed));
                    return new ErrorState(getContext(), _publisher, _json, getFailedText());
                }

                _publisher.publish("\r" + getContext().getString(R.string.saved_network_config));
            }
        }

        AppPreferences preferences = new AppPreferences(_context, AppPreferences.File.ENTERPRISE);
        preferences.put(AppPreferences.Enterprise.IS_STAGER_DEPLOYMENT, false);

        // Skipping the enterprise key is also requested when the profile asked for
        // backup-to-enterprise.
        if (S2dService.isEnterprise || _backupToEnterprise)
            preferences.put(AppPreferences.Enterprise.SKIP_ENTERPRISE_KEY, true);

        // Same cleanup as ErrorState: the archive is deleted only for non-enterprise runs with
        // storage type none, and the inflated-file list is consumed before deletion.
        if (!S2dService.isEnterprise && _storageType.equalsIgnoreCase("none")) {
            Log.d("Scan2Deploy", "Cleanup: deleting tar file - " + _workingArchive.getAbsolutePath());
            FileSystem.delete(_workingArchive);
        }

        AppPreferences cPref = new AppPreferences(_context, AppPreferences.File.CLEANUP);
        String fileToDelete = cPref.getString(AppPreferences.Cleanup.INFLATED_FILES_KEY, "");
        cPref.remove(AppPreferences.Cleanup.INFLATED_FILES_KEY);
        FileSystem.deleteAll(fileToDelete.split(","));

        // Actions are compared without regard to case. Reset and reboot both do a plain reboot,
        // and an intent-style action is launched, quitting only on success. Any other value, such
        // as none, changes nothing and the steps below still run.
        if (_action.equalsIgnoreCase("close")) {
            _publisher.publish(getContext().getString(R.string.quitting));
            _publisher.quit();
        } else if (_action.equalsIgnoreCase("factory-reset")) {
            _publisher.publish(getContext().getString(R.string.factory_resetting));
            _powerManager.reboot(BootType.FACTORY_RESET);
        } else if (_action.equalsIgnoreCase("enterprise-reset")) {
            _publisher.publish(getContext().getString(R.string.enterprise_resetting));
            _powerManager.reboot(BootType.ENTERPRISE_RESET);
        } else if (_action.equalsIgnoreCase("reset") || _action.equalsIgnoreCase("reboot")) {
            _publisher.publish(getContext().getString(R.string.rebooting));
            _powerManager.reboot(BootType.RESET);
        } else if (INTENT_PATTERN.matcher(_action).matches()) {
            _publisher.publish(getContext().getString(R.string.launching), _action);
            if (_applicationManager.launch(_action, false)) {
                _publisher.publish(getContext().getString(R.string.quitting));
                _publisher.quit();
            } else {
                _publisher.publish(getContext().getString(R.string.cant_launch_package));
            }
        }

        setDefaultHome();

        if (S2dService.isRunning){
            try {
                S2dService.feedbackJson.put(S2dService.STATUS_KEY, "success");
            } catch (JSONException e) {
                Log.d("Scan2Deploy", e.getMessage());
            }
        }

        // Clears the abort text shown in enter() before handing back to BarcodeState.
        _publisher.show("");
        return new BarcodeState(getContext(), _publisher, getContext().getString(R.string.done2));
    }

    /**
     * Applies settings.default-home by its type. For custom-app, two specific package names each
     * get the current home cleared and their own setup activity started. Any other package must
     * appear among the installed home activities to become the preferred activity for the home and
     * default categories; otherwise a failure is published. no_default only clears the current
     * home, with messages. aosp-launcher-app picks the first system home activity outside the two
     * excluded package names and pins it as the persistent preferred home through device policy. A
     * missing type or package-name throws and publishes the generic failure.
     */
    public void setDefaultHome() {
        if (_defaultHome != null) {
            String[] categories = { Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT };
            // Persistent preferred activities through DevicePolicyManager require the app to be
            // device or profile owner; otherwise the call throws SecurityException, which the
            // catch below reports as the generic failure.
            DevicePolicyManager dpm = (DevicePolicyManager)getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

            Intent homeScreen = new Intent(Intent.ACTION_MAIN);
            homeScreen.addCategory(Intent.CATEGORY_HOME);

            // MAIN with the HOME and DEFAULT categories is the filter registered with
            // addPersistentPreferredActivity for the chosen launcher.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
            intentFilter.addCategory(Intent.CATEGORY_HOME);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            try {

                PackageManager pm = getContext().getPackageManager();

                String action = _defaultHome.getString("type").trim();
                switch (action) {
                    case "custom-app":

                        if (_defaultHome.getString("package-name").trim().equalsIgnoreCase("com.gears42.surelock")) {
                            clearCurrentHomeApp(dpm, homeScreen, false);
                            Intent clearDefaultsIntent = new Intent();
                            clearDefaultsIntent.setClassName("com.gears42.surelock",
                                    "com.gears42.surelock.ClearDefaultsActivity");
                            _publisher.publish(
                                    getContext().getString(R.string.home_app_success) + " " + "com.gears42.surelock" + " " + getContext().getString(R.string.home_app));
                            getContext().startActivity(clearDefaultsIntent);
                            return;

                        } else if (_defaultHome.getString("package-name").trim().equalsIgnoreCase("com.belnozo.launcher")) {
                            clearCurrentHomeApp(dpm, homeScreen, false);
                            Intent setupIntent = new Intent();
                            setupIntent.setClassName("com.belnozo.launcher",
                                    "com.belnozo.launcher.SetupActivity");
                            _publisher.publish(
                                    getContext().getString(R.string.home_app_success) + " " + "com.belnozo.launcher" + " " + getContext().getString(R.string.home_app));
                            getContext().startActivity(setupIntent);
                            return;

                        } else {
                            List<ResolveInfo> homeList = pm.queryIntentActivities(homeScreen, PackageManager.GET_RESOLVED_FILTER);
                            for (ResolveInfo ri : homeList) {
                                // Matched exactly, unlike the two trimmed, case-insensitive
                                // package checks above.
                                if (ri.activityInfo.packageName.equals(_defaultHome.getString("package-name"))) {
                                    clearCurrentHomeApp(dpm, homeScreen, false);
                                    final boolean result =
                                            _applicationManager.becomePreferredActivity(ri.activityInfo.packageName,
                                                    ri.activityInfo.name,
                                                    categories);

                                    if (result)
                                        _publisher.publish(
                                                getContext().getString(R.string.home_app_success) + " " + ri.activityInfo.packageName + " " + getContext().getString(R.string.home_app));
                                    else
                                        _publisher.publish(
                                                getContext().getString(R.string.home_app_failure) + " " + ri.activityInfo.packageName + " " + getContext().getString(R.string.home_app));

                                    return;
                                }
                            }
                            _publisher.publish(getContext().getString(R.string.home_app_failure) + " " + _defaultHome.getString("package-name") + " " + getContext().getString(R.string.home_app));

                        }

                        break;
                    case "no_default":
                        clearCurrentHomeApp(dpm, homeScreen, true);
                        break;
                    case "aosp-launcher-app":

                        // MATCH_SYSTEM_ONLY limits the candidates to home activities from system
                        // apps.
                        List<ResolveInfo> launcherActivities = getContext().getPackageManager().queryIntentActivities(homeScreen, PackageManager.MATCH_SYSTEM_ONLY);

                        for (ResolveInfo info : launcherActivities) {
                            // Skips the two excluded package names; the first remaining system
                            // home activity wins.
                            if (!info.activityInfo.packageName.contains("com.gears42")
                                    && !info.activityInfo.packageName.contains("com.android.settings")) {
                                clearCurrentHomeApp(dpm, homeScreen, false);
                                dpm.addPersistentPreferredActivity(DeviceOwnerReceiver.getComponentName(getContext()), intentFilter,
                                        new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                                _publisher.publish(
                                        getContext().getString(R.string.home_app_success) + " " + info.activityInfo.packageName + " " + getContext().getString(R.string.home_app));
                                return;
                            }
                        }

                        _publisher.publish(getContext().getString(R.string.home_app_failure_generic));
                        break;
                    case "no_action":
                        break;

                    default:
                        Log.d("Scan2Deploy", "default case for setting default home app");
                }

            } catch (Exception e) {
                // Any failure, including a JSON lookup or device-policy call, only publishes the
                // generic failure; update() still goes on to record success.
                _publisher.publish(getContext().getString(R.string.home_app_failure_generic));
                Log.e("Scan2Deploy", e.getMessage());
            }

        }
    }

    /**
     * Removes the current default home. System or updated-system packages, except those whose name
     * contains the excluded prefix, have their persistent preferred activities cleared through
     * device policy, and all others go through ApplicationManager. printFailLogs is a nullable
     * Boolean where null counts as false, and only true publishes the success or failure message.
     * When no home activity resolves, nothing is cleared.
     */
    private void clearCurrentHomeApp(DevicePolicyManager dpm, Intent homeScreen, @Nullable Boolean printFailLogs) {
        PackageManager pm = getContext().getPackageManager();
        ResolveInfo currentHome = pm.resolveActivity(homeScreen, PackageManager.MATCH_DEFAULT_ONLY);

        if (currentHome != null) {
            if ((currentHome.activityInfo.applicationInfo.flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0 && !currentHome.activityInfo.packageName.contains("com.gears42")) {
                dpm.clearPackagePersistentPreferredActivities(DeviceOwnerReceiver.getComponentName(getContext()),
                        currentHome.activityInfo.packageName);
            } else {
                _applicationManager.clearPreferredActivities(currentHome.activityInfo.packageName);
            }
            if (printFailLogs != null && printFailLogs)
                _publisher.publish(getContext().getString(R.string.remove_default_home_success) + " " + currentHome.activityInfo.packageName);
        } else if (printFailLogs != null && printFailLogs) {
            _publisher.publish(getContext().getString(R.string.remove_default_home_failure));
        }
    }
}
