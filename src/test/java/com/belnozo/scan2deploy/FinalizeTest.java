/*
 * Tests cover the last stage of a deployment and what the app leaves behind. They either launch
 * MainActivity with profile data and wait on its on-screen log, or build a FinalizeState directly
 * with a Host.Recorder as its publisher. HTTP runs serve a tar from a temporary www folder on a
 * local server. Each run is then checked against the device's Wi-Fi networks, the stored padlock
 * key, launcher and home settings, files on disk, and the enterprise backup archive.
 */
package com.belnozo.scan2deploy;

import static com.belnozo.scan2deploy.Host.app;
import static com.belnozo.scan2deploy.Host.awaitLog;
import static com.belnozo.scan2deploy.Host.logged;
import static com.belnozo.scan2deploy.Host.string;
import static com.belnozo.scan2deploy.Host.tmp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.View;

import com.belnozo.scan2deploy.common.Constants;
import com.belnozo.scan2deploy.common.JsonHandler;
import com.belnozo.scan2deploy.common.UserData;
import com.belnozo.scan2deploy.fsm.BarcodeState;
import com.belnozo.scan2deploy.fsm.FinalizeState;
import com.belnozo.util.data.ZipInflater;
import com.belnozo.util.io.FileSystem;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup to enterprise, the last steps of a deployment, and the clean-up after an error.
 */
public class FinalizeTest extends HostTest {

    /**
     * SSIDs of the configured networks with their double quotes stripped, so that a plain name
     * such as guest can be looked up directly.
     */
    private static List<String> ssids() {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration network : app().getSystemService(WifiManager.class).getConfiguredNetworks())
            ssids.add(network.SSID.replace("\"", ""));
        return ssids;
    }

    /** A profile that downloads and inflates an archive over http and keeps a staging network. */
    private static JSONObject deployed(HttpServer server) throws Exception {
        // Packs a content folder holding app.cfg into www/s2d.tar, which is the path the profile's
        // deployment fetches from the server. Staging and after-staging networks are both
        // configured, so the tests can check which ones survive finalization.
        File content = tmp("content");
        Files.write(new File(content, "app.cfg").toPath(), "cfg".getBytes());
        new ZipInflater() { }.makeTar(content, new File(tmp("www"), "s2d.tar"));
        return Codec.profile()
                .put("global", new JSONObject().put("target-path", tmp("target").getPath()).put("install-path", tmp("install").getPath()))
                .put("additional-networks", new JSONArray()
                        .put(new JSONObject().put("essid", "guest").put("availability", "staging").put("save-to-file", new File(tmp("nets"), "nets.json").getPath()))
                        .put(new JSONObject().put("essid", "later").put("availability", "after-staging")))
                .put("deployment", new JSONObject().put("scheme", "http").put("host", "127.0.0.1").put("port", server.getAddress().getPort())
                        .put("path", "/s2d.tar").put("working-archive", new File(tmp("work"), "s2d.archive").getPath()));
    }

    /**
     * One run locks the device and hides the launcher, then a second run on a fresh boot unlocks
     * it and restores the launcher.
     */
    @Test
    public void finalizeLocksHidesSwapsNetworksSavesThemAndCleansUp() throws Exception {
        HttpServer server = Servers.http(tmp("www"));
        try {
            JSONObject profile = deployed(server).put("padlock", new JSONObject().put("valid-until", "20991231235959")
                    .put("key", "4242").put("state", "locked").put("hide-from-launcher", true));
            MainActivity activity = Host.launch("data", profile.toString(), "encoding", "json").get();
            // Inflation must be seen before finalization, so the later absence of app.cfg shows
            // that clean-up removed it rather than that it was never written.
            awaitLog(string(R.string.archive_inflated));
            assertTrue(new File(tmp("target"), "app.cfg").exists());
            awaitLog(string(R.string.done2));
            Host.awaitWaiting(activity);

            // After the run the padlock key is stored and the launcher is disabled. The staging
            // network guest is gone while the after-staging network later remains. Both networks
            // are written to the save-to-file path, and the working archive and target content are
            // deleted.
            assertEquals("4242", new UserData(app()).getKey(""));
            ComponentName launcher = new ComponentName(app(), app().getPackageName() + ".Launcher");
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app().getPackageManager().getComponentEnabledSetting(launcher));
            assertFalse(ssids().contains("guest"));
            assertTrue(ssids().contains("later"));
            String saved = new String(Files.readAllBytes(new File(tmp("nets"), "nets.json").toPath()));
            assertTrue(saved.contains("\"guest\"") && saved.contains("\"later\""));
            assertFalse(new File(tmp("work"), "s2d.archive").exists());
            assertFalse(new File(tmp("target"), "app.cfg").exists());
            // A launch without data still shows the lock view, because the locked state outlives
            // the closed activity.
            Host.shutdown();
            assertEquals(View.VISIBLE, Host.launch().get().findViewById(R.id.lock).getVisibility());

            // boot makes a new tmp folder, but the profile keeps its earlier paths and the server
            // still serves the first www folder.
            Host.shutdown();
            Host.boot();
            profile.getJSONObject("padlock").put("state", "unlocked").put("hide-from-launcher", false);
            Host.launch("data", profile.toString(), "encoding", "json");
            awaitLog(string(R.string.padlock_unlock));
            awaitLog(string(R.string.done2));
            // Unlocking clears the key and returns the launcher component to its default enabled
            // state.
            assertFalse(new UserData(app()).hasKey());
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app().getPackageManager().getComponentEnabledSetting(launcher));
        } finally {
            // Stopping with no delay frees the port even when an assertion above has failed.
            server.stop(0);
        }
    }

    /**
     * Runs FinalizeState outside the activity: the schema and JSON are loaded first, then enter()
     * and a single update(). That update must return BarcodeState for every profile given here,
     * and the recorder is returned so callers can check quitted and the published lines.
     */
    private static Host.Recorder finalize(JSONObject profile) throws Exception {
        JsonHandler.loadSchema(app(), profile);
        JsonHandler.loadJson(profile);
        Host.Recorder recorder = new Host.Recorder();
        FinalizeState state = new FinalizeState(app(), recorder, profile);
        state.enter();
        assertTrue(state.update() instanceof BarcodeState);
        return recorder;
    }

    /**
     * A profile whose only global setting is the finalize action.
     */
    private static JSONObject action(String action) throws Exception {
        return Codec.profile().put("global", new JSONObject().put("action", action));
    }

    @Test
    public void eachActionQuitsRestartsResetsOrLaunches() throws Exception {
        // close quits the app through the publisher.
        assertTrue(finalize(action("close")).quitted);

        // The shadow power manager records the reboot reason the app passed.
        finalize(action("reboot"));
        assertEquals("RESET", shadowOf(app().getSystemService(PowerManager.class)).getRebootReasons().get(0));
        // Both reset kinds wipe the device, so two resets must give exactly two wipe calls.
        finalize(action("factory-reset"));
        finalize(action("enterprise-reset"));
        assertEquals(2, shadowOf(Host.dpm()).getWipeCalledTimes());

        // A well-formed intent URI starts an activity with its action and then quits. A malformed
        // URI publishes the cant-launch message and leaves the app running.
        Host.Recorder launched = finalize(action("intent:#Intent;action=com.example.OPEN;end"));
        assertEquals("com.example.OPEN", shadowOf(app()).getNextStartedActivity().getAction());
        assertTrue(launched.quitted);
        Host.Recorder refused = finalize(action("intent:#Intent;bad"));
        assertTrue(refused.has(string(R.string.cant_launch_package)));
        assertFalse(refused.quitted);
    }

    /**
     * Installs an APK built by aapt with the given ApplicationInfo flags, then registers a .Home
     * activity whose MAIN, HOME and DEFAULT filter lets it resolve as a home app.
     */
    private static void homeApp(String packageName, int flags) throws Exception {
        Host.install(Host.apk(packageName, 1), flags);
        ComponentName home = new ComponentName(packageName, packageName + ".Home");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(home, filter);
    }

    /**
     * Reads the persistent preferred activities the shadow package manager holds for the package;
     * the filter list is only a required output argument and is discarded.
     */
    private static List<ComponentName> preferred(String packageName) {
        List<ComponentName> activities = new ArrayList<>();
        shadowOf(app().getPackageManager()).getPersistentPreferredActivities(new ArrayList<IntentFilter>(), activities, packageName);
        return activities;
    }

    /**
     * A profile whose settings choose the default-home type and package.
     */
    private static JSONObject home(String type, String packageName) throws Exception {
        return Codec.profile().put("settings", new JSONObject().put("default-home", new JSONObject().put("type", type).put("package-name", packageName)));
    }

    @Test
    public void defaultHomeIsSetToACustomOrTheSystemLauncherOrCleared() throws Exception {
        // One home app is a plain install and the other carries FLAG_SYSTEM; aosp-launcher-app
        // with no package name is expected to pick the system one.
        homeApp("com.example.home", 0);
        homeApp("com.example.launcher", ApplicationInfo.FLAG_SYSTEM);

        assertTrue(finalize(home("custom-app", "com.example.home")).has(string(R.string.home_app_success) + " com.example.home"));
        assertEquals(1, preferred("com.example.home").size());
        // A package that was never installed fails with its name in the message and is not made
        // preferred.
        assertTrue(finalize(home("custom-app", "com.example.none")).has(string(R.string.home_app_failure) + " com.example.none"));

        assertTrue(finalize(home("aosp-launcher-app", "")).has(string(R.string.home_app_success) + " com.example.launcher"));
        assertEquals(1, preferred("com.example.launcher").size());

        // no_default clears the preferred home that the previous step set for the system launcher.
        assertTrue(finalize(home("no_default", "")).has(string(R.string.remove_default_home_success)));
        assertTrue(preferred("com.example.launcher").isEmpty());

        // A default-home object with no type yields the generic failure message.
        JSONObject untyped = Codec.profile().put("settings", new JSONObject().put("default-home", new JSONObject()));
        assertTrue(finalize(untyped).has(string(R.string.home_app_failure_generic)));
    }

    /**
     * A failing script step must undo the deployment and bring the app back to waiting.
     */
    @Test
    public void aFailingStepCleansUpAndTheAppWaitsAgain() throws Exception {
        HttpServer server = Servers.http(tmp("www"));
        try {
            JSONObject profile = deployed(server);
            // The copy fails because its source path does not exist, and it runs only after
            // inflation, while the staging network guest is still configured.
            profile.getJSONObject("global").put("script", new JSONArray().put("copy /nonexistent/a /nonexistent/b"));
            MainActivity activity = Host.launch("data", profile.toString(), "encoding", "json").get();
            awaitLog(string(R.string.archive_inflated));
            assertTrue(ssids().contains("guest"));
            awaitLog(string(R.string.script_execution_failed));
            Host.awaitWaiting(activity);

            // Clean-up logs the removal of staged networks, then drops guest and deletes the
            // target content and the working archive.
            assertTrue(logged(string(R.string.removing_staged_networks)));
            assertFalse(ssids().contains("guest"));
            assertFalse(new File(tmp("target"), "app.cfg").exists());
            assertFalse(new File(tmp("work"), "s2d.archive").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void backupToEnterpriseRebuildsABarcodeOnlyProfileOrFailsWithoutItsData() throws Exception {
        // the enterprise folder and the default working archive are the device's own paths
        boolean enterprise = FileSystem.ENTERPRISE.getParentFile().exists();
        // Existence is noted before the test so the finally block deletes only the folders the
        // test created.
        boolean sdcard = new File("/sdcard").exists();
        try {
            // With backup-to-enterprise set, a run's profile is archived into the enterprise
            // archive.
            JSONObject profile = Codec.profile().put("global", new JSONObject().put("backup-to-enterprise", true)
                    .put("target-path", tmp("target").getPath()).put("install-path", tmp("install").getPath()));
            // Scanned as a barcode, the profile's profile-qr in the backup must equal the encoded
            // text exactly.
            String encoded = Codec.v2(profile.toString());
            Host.launch();
            Host.scan(Codec.legacy("~02", encoded, 2));
            assertEquals(encoded, backup());

            // Launched from plain JSON with the enterprise preferences cleared, the backup step
            // reports a strong failure and the run never reaches done2.
            Host.shutdown();
            Host.boot();
            app().getSharedPreferences("com.belnozo.scan2deploy.ENTERPRISE_PREFERENCES", 0).edit().clear().commit();
            S2dService.isEnterprise = true;
            Host.launch("data", profile.toString(), "encoding", "json");
            awaitLog(string(R.string.performing_backup));
            awaitLog(string(R.string.failed_strong));
            assertFalse(logged(string(R.string.done2)));

            // as launch data, sanitized
            Host.shutdown();
            Host.boot();
            // Launch data wrapped in BEGIN and END markers still backs up only the encoded text,
            // without the markers.
            Host.launch("data", "-----BEGIN SCAN2DEPLOY DATA-----\n" + encoded + "\n-----END SCAN2DEPLOY DATA-----", "encoding", "v2");
            assertEquals(encoded, backup());
        } finally {
            // The device's own paths are removed only when they did not exist before the test.
            if (!enterprise)
                FileSystem.delete(FileSystem.ENTERPRISE.getParentFile());
            if (!sdcard)
                FileSystem.delete(new File("/sdcard"));
        }
    }

    /** The profile-qr of the enterprise backup, once the run has made it and ended. */
    private String backup() throws Exception {
        // Waits for a complete backup outcome and the end of the run. It then unpacks the
        // enterprise archive into a fresh folder and reads metadata.profile-qr from its
        // profile.json.
        awaitLog(string(R.string.enterprise_backup_outcome, string(R.string.complete)));
        awaitLog(string(R.string.done2));
        File restored = tmp("restored");
        assertTrue(new ZipInflater() { }.unTar(Constants.Files.ENTERPRISE_ARCHIVE, restored));
        String backup = new String(Files.readAllBytes(new File(restored, "profile.json").toPath()));
        return new JSONObject(backup).getJSONObject("metadata").getString("profile-qr");
    }
}
