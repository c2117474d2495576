/*
 * Drives ApplyState from start to finish through Host. Each test stages APKs, a system update file
 * or a profile.json in temporary folders, launches MainActivity with a JSON profile pointing at
 * them, and waits for the done line in the log. It then checks the PackageManager, the
 * DevicePolicyManager shadow and the log. The first test covers the auto-scan install rules and
 * the system update, then runs again after a reboot with downgrade-preinstalled set. The second
 * answers the OEM config app's completion broadcast by hand, then checks the app-config
 * restrictions and the profiles built from the app policies.
 */
package com.belnozo.scan2deploy;

import static com.belnozo.scan2deploy.Host.app;
import static com.belnozo.scan2deploy.Host.awaitLog;
import static com.belnozo.scan2deploy.Host.logged;
import static com.belnozo.scan2deploy.Host.string;
import static com.belnozo.scan2deploy.Host.tmp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.belnozo.device.configuration.ProfileManager;
import com.belnozo.device.configuration.ProfileRuleType;
import com.belnozo.device.configuration.ProfileType;
import com.belnozo.scan2deploy.fsm.ApplyState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * ApplyState: the auto-scan installs and system updates, OEM config, app-config and app policies.
 */
public class ApplyTest extends HostTest {

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, so an assert built on
     * this also fails the test when an install never happened.
     */
    private static long installedVersion(String packageName) throws Exception {
        return app().getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
    }

    @Test
    public void autoScanInstallsGrantsAndKeepsTheDowngradeRulesThenSendsUpdates() throws Exception {
        // Each staged archive pairs with what is installed beforehand. one: nothing installed, v1
        // offered. same: v2 over v2. older: v1 over v2. system: v1 over a system-flagged v2.
        // admin: v1 over a v2 that is made an active admin.
        File install = tmp("install");
        File update = tmp("update");
        Files.move(Host.apk("com.example.one", 1, Manifest.permission.CAMERA).toPath(), new File(install, "a-one.apk").toPath());
        Host.install(Host.apk("com.example.same", 2), 0);
        Files.move(Host.apk("com.example.same", 2).toPath(), new File(install, "b-same.apk").toPath());
        Host.install(Host.apk("com.example.older", 2), 0);
        Files.move(Host.apk("com.example.older", 1).toPath(), new File(install, "c-older.apk").toPath());
        Host.install(Host.apk("com.example.system", 2), ApplicationInfo.FLAG_SYSTEM);
        Files.move(Host.apk("com.example.system", 1).toPath(), new File(install, "d-system.apk").toPath());
        Host.install(Host.apk("com.example.admin", 2), 0);
        Files.move(Host.apk("com.example.admin", 1).toPath(), new File(install, "e-admin.apk").toPath());
        // The system update is only a named file; the assertions check its path and the request
        // sent for it, never its bytes.
        Files.write(new File(update, "ota.zip").toPath(), "ota".getBytes());

        JSONObject profile = Codec.profile().put("global", new JSONObject().put("auto-scan", true)
                .put("install-path", install.getPath()).put("update-path", update.getPath()));
        // get() gives the running activity, which is needed here to reach the DevicePolicyManager
        // shadow.
        MainActivity activity = Host.launch("data", profile.toString(), "encoding", "json").get();
        ComponentName admin = new ComponentName("com.example.admin", "com.example.admin.Admin");
        // Activates com.example.admin's admin component, so the run is expected to leave that
        // package at version 2 and log it as skipped.
        shadowOf((DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        awaitLog(string(R.string.done2));

        // A fresh install lands at version 1, and CAMERA shows as granted through the device
        // owner's admin component.
        assertEquals(1, installedVersion("com.example.one"));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, Host.dpm().getPermissionGrantState(
                DeviceOwnerReceiver.getComponentName(app()), "com.example.one", Manifest.permission.CAMERA));
        // Equal versions: the update is skipped. An older archive over a plain app: the app is
        // uninstalled first, then v1 is installed. An older archive over a system app or an active
        // admin: skipped, so v2 remains.
        assertTrue(logged(string(R.string.update_skipped_same_version, "b-same.apk")));
        assertTrue(logged(string(R.string.uninstalling_for_downgrade, "com.example.older")));
        assertEquals(1, installedVersion("com.example.older"));
        assertTrue(logged(string(R.string.downgrading_skipped, "com.example.system")));
        assertEquals(2, installedVersion("com.example.system"));
        assertTrue(logged("com.example.admin skipped"));
        assertEquals(2, installedVersion("com.example.admin"));
        // The OTA request is a started service in com.belnozo.systemupdate carrying the file path,
        // with action 2 and force_update 1.
        Intent ota = shadowOf(app()).getNextStartedService();
        assertEquals("com.belnozo.systemupdate", ota.getComponent().getPackageName());
        assertEquals(new File(update, "ota.zip").getPath(), ota.getStringExtra("path"));
        assertEquals(2, ota.getIntExtra("action", -1));
        assertEquals(1, ota.getIntExtra("force_update", -1));
        assertTrue(logged(string(R.string.updated, "ota.zip")));

        // The second run offers only d-system.apk and sets downgrade-preinstalled, and it now
        // expects the system package at version 1.
        Host.shutdown();
        Host.boot();
        File preinstalled = tmp("preinstalled");
        Files.copy(new File(install, "d-system.apk").toPath(), new File(preinstalled, "d-system.apk").toPath());
        profile.getJSONObject("global").put("install-path", preinstalled.getPath()).put("downgrade-preinstalled", true);
        Host.launch("data", profile.toString(), "encoding", "json");
        awaitLog(string(R.string.done2));
        assertEquals(1, installedVersion("com.example.system"));
    }

    @Test
    public void oemConfigAppConfigAndAppPoliciesAreApplied() throws Exception {
        String oemconfig = "com.belnozo.settings.oemconfig";
        // The OEM config package is installed first; the run's restrictions broadcast is then
        // looked up by that package name.
        Host.install(Host.apk(oemconfig, 1), 0);
        File install = tmp("install");
        // The metadata in install-path's profile.json carries app-config and app-policies. The key
        // pin~$3, holding a Codec.v3Value, is expected to arrive in the restrictions as the plain
        // key pin with value 1234.
        JSONObject metadata = new JSONObject()
                .put("app-config", new JSONObject().put("scanner", new JSONObject().put("package", "com.example.one")
                        .put("settings", new JSONObject().put("mode", "kiosk").put("beeps", 3).put("pin~$3", Codec.v3Value("1234")))))
                .put("app-policies", new JSONObject().put("policies", new JSONArray().put(new JSONObject()
                        .put("name", "quiet")
                        .put("settings", new JSONObject().put("scanner", new JSONObject().put("TARGET_MODE", "NO_DELAY")).put("UNKNOWN", 1))
                        .put("apps", new JSONArray().put(new JSONObject().put("package", "com.example.one")
                                .put("classes", new JSONArray().put("com.example.one.Main")))))));
        Files.write(new File(install, "profile.json").toPath(), new JSONObject().put("metadata", metadata).toString().getBytes());
        JSONObject profile = Codec.profile()
                .put("global", new JSONObject().put("oemconfig", true).put("install-path", install.getPath()))
                .put("app-config", new JSONObject().put(oemconfig, new JSONObject().put("volume", 5)));
        Host.launch("data", profile.toString(), "encoding", "json");

        // The run waits for the OEM config app to answer. The test polls until ApplyState's
        // receiver is registered, checks the restrictions broadcast, then sends the first action
        // of that receiver's filter so the run can go on.
        Host.await(() -> completion() != null, 30);
        Intent restrictions = shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> intent.getComponent() != null && intent.getComponent().getPackageName().equals(oemconfig)).findFirst().get();
        assertEquals(5, restrictions.getIntExtra("volume", 0));
        app().sendBroadcast(new Intent(completion().intentFilter.getAction(0)));
        awaitLog(string(R.string.oem_applied));
        awaitLog(string(R.string.done2));

        Bundle restricted = shadowOf(Host.dpm()).getApplicationRestrictions("com.example.one");
        assertEquals("kiosk", restricted.getString("mode"));
        assertEquals("1234", restricted.getString("pin"));
        assertTrue(logged(string(R.string.app_config_applied, "scanner")));
        ProfileManager profiles = new ProfileManager(app());
        // The policy named quiet becomes the profile quiet.json. Only scanner TARGET_MODE NO_DELAY
        // yields a setting, key 11 with value false; UNKNOWN adds no entry.
        ProfileType quiet = profiles.getProfilesList().stream().filter(p -> p.name.equals("quiet.json")).findFirst().get();
        HashMap<Integer, String> settings = new HashMap<>();
        settings.put(11, "false");
        assertEquals(settings, quiet.settings);
        // The rule name joins the profile file and the package with a dash.
        ProfileRuleType rule = profiles.getProfileRulesList().get(0);
        assertEquals("quiet.json-com.example.one", rule.name);
        assertTrue(rule.classes.contains("com.example.one.Main"));
    }

    /** The receiver ApplyState registers for the OEM config app's completion broadcast. */
    private static ShadowApplication.Wrapper completion() {
        // Matches ApplyState and its nested or anonymous classes by name prefix; the result stays
        // null until the receiver is registered, which is what the await polls for.
        return shadowOf(app()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver.getClass().getName().startsWith(ApplyState.class.getName()))
                .findFirst().orElse(null);
    }
}
