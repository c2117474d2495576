/*
 * Exercises the app's jobs that run without the screen, under Robolectric: S2dService is built
 * directly with ServiceController, and the receivers are reached through sendBroadcast or by
 * calling onReceive. A service run is followed until the service stops itself, then the caller's
 * FEEDBACK broadcast is read back as JSON. Host.boot and clearBroadcastIntents separate the runs
 * inside one test. Tests that create real paths such as /sdcard or the enterprise folder remove
 * them in finally only when they were absent before.
 */
package com.belnozo.scan2deploy;

import static com.belnozo.scan2deploy.Host.app;
import static com.belnozo.scan2deploy.Host.awaitLog;
import static com.belnozo.scan2deploy.Host.string;
import static com.belnozo.scan2deploy.Host.tmp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.PersistableBundle;

import com.belnozo.scan2deploy.common.AppPreferences;
import com.belnozo.scan2deploy.common.Constants;
import com.belnozo.scan2deploy.common.SelfUpdateAppData;
import com.belnozo.scan2deploy.fsm.SelfUpdateState;
import com.belnozo.util.data.ZipInflater;
import com.belnozo.util.io.FileSystem;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The jobs without the screen: S2dService and the receivers, started as Android starts them.
 */
public class BackgroundTest extends HostTest {
    /**
     * Action of the receiver that passes its extras on to S2dService.
     */
    private static final String START_SERVICE = "com.belnozo.scan2deploy.action.START_SERVICE";
    /**
     * Action of the receiver that routes scanned barcodes.
     */
    private static final String READ = "com.belnozo.scan2deploy.action.READ";

    /** Starts the service as Android does, and destroys it once it stopped itself. */
    private static void runService(Intent intent) throws Exception {
        // Start id 1 with no flags. The run works off the test thread, so the test polls for the
        // self-stop, with a limit of 90, before destroying the service.
        ServiceController<S2dService> service = Robolectric.buildService(S2dService.class, intent).create().startCommand(0, 1);
        Host.await(() -> shadowOf(service.get()).isStoppedBySelf(), 90);
        service.destroy();
    }

    private static JSONObject feedback() throws Exception {
        // Exactly one FEEDBACK broadcast is expected, so intents left by an earlier run in the
        // same test must be cleared first or this count fails.
        List<Intent> sent = shadowOf(app()).getBroadcastIntents().stream()
                .filter(intent -> "com.belnozo.scan2deploy.FEEDBACK".equals(intent.getAction())).collect(Collectors.toList());
        assertEquals(1, sent.size());
        assertEquals("com.example.caller.Feedback", sent.get(0).getComponent().getClassName());
        return new JSONObject(sent.get(0).getStringExtra("feedback"));
    }

    /**
     * Extras alternate key and value; an odd count makes the last key read past the end of the
     * array and throw.
     */
    private static Intent service(String... extras) {
        Intent intent = new Intent(app(), S2dService.class);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    @Test
    public void serviceRunsAnEncodedOrJsonProfileAndSendsTheCallerItsFeedback() throws Exception {
        // The Post-Install script line starts com.example.one/.Main; the check on the next started
        // activity shows that the script ran.
        JSONObject profile = Codec.profile().put("global", new JSONObject().put("install-path", tmp("install").getPath())
                .put("script", new JSONArray().put("[Post-Install]").put("start -n com.example.one/.Main")));
        // This profile is sent Codec.v2-encoded with no encoding extra, while the next run sends
        // raw JSON marked with encoding json.
        runService(service("data", Codec.v2(profile.toString()), "package", "com.example.caller", "receiver", "com.example.caller.Feedback"));
        JSONObject feedback = feedback();
        assertEquals("success", feedback.getString("status"));
        assertTrue(feedback.getString("info").contains(string(R.string.data_decoded)));
        assertEquals("com.example.one.Main", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // The app is reset and old broadcasts are dropped so that feedback() counts only this
        // run's intent.
        Host.boot();
        shadowOf(app()).clearBroadcastIntents();
        runService(service("data", "{broken", "encoding", "json", "package", "com.example.caller", "receiver", "com.example.caller.Feedback"));
        assertEquals("error", feedback().getString("status"));

        // With neither data nor a local path, the service has already stopped itself when
        // startCommand returns, so no wait is needed.
        ServiceController<S2dService> idle = Robolectric.buildService(S2dService.class, service()).create().startCommand(0, 1);
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());

        // a second start while a run waits in its script replaces that run, whose thread ends
        Host.boot();
        // The wait 6000 line keeps the first run inside its script long enough for a second start
        // to reach it.
        String waiting = Codec.profile().put("global", new JSONObject().put("install-path", tmp("install").getPath())
                .put("script", new JSONArray().put("wait 6000"))).toString();
        ServiceController<S2dService> twice = Robolectric.buildService(S2dService.class, service("data", waiting, "encoding", "json")).create().startCommand(0, 1);
        // The first run's Thread is read by reflection from the service's _automataThread
        // LoopingThread, so the test can watch it end.
        Thread first = ReflectionHelpers.getField(ReflectionHelpers.getField(twice.get(), "_automataThread"), "_thread");
        // Polls until the feedback info shows the script at WAIT 6000, so the second start surely
        // arrives while the first run waits.
        Host.await(() -> S2dService.feedbackJson.optString("info").contains("WAIT 6000"), 30);
        // Start id 2 on the same service instance; the first thread must end within a limit of 3,
        // and the second run must still end with a self-stop.
        twice.get().onStartCommand(service("data", waiting, "encoding", "json"), 0, 2);
        Host.await(() -> !first.isAlive(), 3);
        Host.await(() -> shadowOf(twice.get()).isStoppedBySelf(), 60);
        twice.destroy();
    }

    /** A local archive holding profile.json (whose metadata.profile-qr is the encoded profile) and a file. */
    private static File localArchive(JSONObject profile) throws Exception {
        // app.cfg is the marker whose arrival under target-path shows that the archive was
        // inflated; with a null profile the archive holds no profile.json.
        File content = tmp("local");
        Files.write(new File(content, "app.cfg").toPath(), "cfg".getBytes());
        if (profile != null) {
            JSONObject file = new JSONObject().put("metadata", new JSONObject().put("profile-qr", Codec.v2(profile.toString())));
            Files.write(new File(content, "profile.json").toPath(), file.toString().getBytes());
        }
        File archive = new File(tmp("archives"), "local.tar");
        // An empty anonymous subclass is enough to call makeTar.
        new ZipInflater() { }.makeTar(content, archive);
        return archive;
    }

    @Test
    public void serviceRunsTheProfileOfALocalArchiveWithoutItsStagingNetworks() throws Exception {
        // Records whether /sdcard existed beforehand, so finally removes it only when this test
        // caused it.
        boolean sdcard = new File("/sdcard").exists();
        try {
            File target = tmp("target");
            // Two extra networks: guest is marked staging and shop is not, and only shop is
            // expected among the configured networks afterwards.
            JSONObject profile = Codec.profile()
                    .put("global", new JSONObject().put("target-path", target.getPath()).put("install-path", tmp("install").getPath()))
                    .put("additional-networks", new JSONArray()
                            .put(new JSONObject().put("essid", "guest").put("availability", "staging"))
                            .put(new JSONObject().put("essid", "shop")));
            Intent intent = service(S2dService.LOCAL_INTENT_EXTRA, localArchive(profile).getPath(), "package", "com.example.caller", "receiver", "com.example.caller.Feedback");
            ServiceController<S2dService> service = Robolectric.buildService(S2dService.class, intent).create().startCommand(0, 1);
            // Waits first for the inflated marker file, then for the service to stop.
            Host.await(() -> new File(target, "app.cfg").exists(), 60);
            Host.await(() -> shadowOf(service.get()).isStoppedBySelf(), 60);
            service.destroy();
            assertEquals("success", feedback().getString("status"));
            List<String> ssids = app().getSystemService(WifiManager.class).getConfiguredNetworks().stream()
                    .map(network -> network.SSID.replace("\"", "")).collect(Collectors.toList());
            assertTrue(ssids.contains("shop"));
            assertFalse(ssids.contains("guest"));

            Host.boot();
            shadowOf(app()).clearBroadcastIntents();
            // An archive without profile.json must end in error feedback.
            runService(service(S2dService.LOCAL_INTENT_EXTRA, localArchive(null).getPath(), "package", "com.example.caller", "receiver", "com.example.caller.Feedback"));
            assertEquals("error", feedback().getString("status"));
        } finally {
            // LOCAL_TARGET_PATH is where a local archive is inflated; it is removed so that later
            // tests start without it.
            FileSystem.delete(Constants.Files.LOCAL_TARGET_PATH);
            if (!sdcard)
                FileSystem.delete(new File("/sdcard"));
        }
    }

    @Test
    public void serviceReceiverStartsTheServiceWithTheExtrasOnlyWithDataOrAPath() throws Exception {
        // All four extras are passed on; data, encoding and receiver are read back from the
        // started intent.
        app().sendBroadcast(new Intent(START_SERVICE).putExtra("data", "abc").putExtra("encoding", "v2")
                .putExtra("package", "com.example.caller").putExtra("receiver", "com.example.caller.Feedback"));
        Host.await(() -> true, 1);
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(S2dService.class.getName(), started.getComponent().getClassName());
        assertEquals("abc", started.getStringExtra("data"));
        assertEquals("v2", started.getStringExtra("encoding"));
        assertEquals("com.example.caller.Feedback", started.getStringExtra("receiver"));

        // A local archive path alone is enough for a start; the file need not exist, since only
        // the passed-on extra is checked.
        app().sendBroadcast(new Intent(START_SERVICE).putExtra(S2dService.LOCAL_INTENT_EXTRA, "/archive.tar"));
        Host.await(() -> true, 1);
        assertEquals("/archive.tar", shadowOf(app()).getNextStartedService().getStringExtra(S2dService.LOCAL_INTENT_EXTRA));

        // Without data or a path, nothing is started.
        app().sendBroadcast(new Intent(START_SERVICE).putExtra("encoding", "v2"));
        Host.await(() -> true, 1);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void readReceiverRoutesScansToTheServiceOrTheScreen() throws Exception {
        // The first scan reaches the service with only its trailing payload QUJD as data. The
        // next, which differs in one header character, opens MainActivity carrying the whole scan.
        app().sendBroadcast(new Intent(READ).putExtra("BARCODE_DATA", "~0363s2d9t01sQUJD"));
        Host.await(() -> true, 1);
        assertEquals("QUJD", shadowOf(app()).getNextStartedService().getStringExtra("data"));

        app().sendBroadcast(new Intent(READ).putExtra("BARCODE_DATA", "~0363s2d9t01aQUJD"));
        Host.await(() -> true, 1);
        Intent activity = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), activity.getComponent().getClassName());
        assertEquals("~0363s2d9t01aQUJD", activity.getStringExtra(MainActivity.BARCODE_DATA));

        // Text without the header starts neither a service nor an activity.
        app().sendBroadcast(new Intent(READ).putExtra("BARCODE_DATA", "plain text"));
        Host.await(() -> true, 1);
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // With the screen already open, the scan goes to it and is logged as acquired, and no
        // service is started.
        Host.launch();
        app().sendBroadcast(new Intent(READ).putExtra("BARCODE_DATA", "~0363s2d9t02sQUJD"));
        awaitLog(string(R.string.barcode_acquired));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void bootStartsTheEnterpriseServiceOnlyWithAnArchiveNotYetApplied() throws Exception {
        // Records whether the enterprise folder's parent existed, so finally deletes it only when
        // the test created it.
        boolean enterprise = FileSystem.ENTERPRISE.getParentFile().exists();
        try {
            // Without the archive, boot starts nothing; once ENTERPRISE_ARCHIVE exists, even as a
            // single byte, boot starts S2dService with the enterprise flag.
            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            Host.await(() -> true, 1);
            assertNull(shadowOf(app()).getNextStartedService());

            assertTrue(FileSystem.writeFile(Constants.Files.ENTERPRISE_ARCHIVE, new byte[] {1}));
            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            Host.await(() -> true, 1);
            assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra(S2dService.ENTERPRISE_INTENT_EXTRA, false));

            // LOCKED_BOOT_COMPLETED starts nothing, even with the archive present.
            new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
            assertNull(shadowOf(app()).getNextStartedService());

            // With SKIP_ENTERPRISE_KEY set in the enterprise preferences, boot starts nothing
            // either.
            new AppPreferences(app(), AppPreferences.File.ENTERPRISE).put(AppPreferences.Enterprise.SKIP_ENTERPRISE_KEY, true);
            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            Host.await(() -> true, 1);
            assertNull(shadowOf(app()).getNextStartedService());
        } finally {
            if (!enterprise)
                FileSystem.delete(FileSystem.ENTERPRISE.getParentFile());
        }
    }

    @Test
    public void provisioningCompleteNamesGrantsEnablesSystemAppsAndLaunchesTheScan() throws Exception {
        // A system-flagged package is installed to check that it gets enabled, and a denied
        // location permission to check that it gets granted.
        Host.install(Host.apk("com.example.system", 1), ApplicationInfo.FLAG_SYSTEM);
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("BARCODE_DATA", "~0363s2d9t01aQUJD");
        // The provisioning admin extras carry a scan, which must come back as MainActivity's
        // BARCODE_DATA.
        new DeviceOwnerReceiver().onReceive(app(), new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));

        // HostDevicePolicyManager keeps the profile name that the receiver sets.
        assertEquals(string(R.string.device_owner_profile_name), HostDevicePolicyManager.profileName);
        assertEquals(PackageManager.PERMISSION_GRANTED, app().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(shadowOf(Host.dpm()).wasSystemAppEnabled("com.example.system"));
        Intent launch = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("~0363s2d9t01aQUJD", launch.getStringExtra(MainActivity.BARCODE_DATA));
    }

    @Test
    public void selfUpdateInstallsTheNewAppThenTheUpdateReceiverRelaunchesTheProfile() throws Exception {
        File www = tmp("www");
        File content = tmp("content");
        // The update tar holds scan2deploy.apk, built for the app's own package at version 20000,
        // and is served over local HTTP.
        Files.copy(Host.apk(app().getPackageName(), 20000).toPath(), new File(content, "scan2deploy.apk").toPath());
        new ZipInflater() { }.makeTar(content, new File(www, "update.tar"));
        HttpServer server = Servers.http(www);
        try {
            File target = tmp("target");
            // update-version 20000 matches the served APK; deployment points at the served tar,
            // with working-archive in a temporary folder.
            JSONObject profile = Codec.profile()
                    .put("update-scan2deploy", new JSONObject().put("update-version", 20000))
                    .put("global", new JSONObject().put("auto-scan", true).put("target-path", target.getPath()).put("install-path", target.getPath()))
                    .put("deployment", new JSONObject().put("scheme", "http").put("host", "127.0.0.1").put("port", server.getAddress().getPort())
                            .put("path", "/update.tar").put("working-archive", new File(tmp("work"), "s2d.archive").getPath()));
            Host.launch("data", profile.toString(), "encoding", "json");
            awaitLog(string(R.string.skip_validation));
            // the installer tells the replaced app, whose UpdateAppReceiver relaunches the profile
            Host.await(() -> new SelfUpdateAppData(app()).getSelfUpdateComplete(), 60);
            // After the update, the app reports the served version.
            assertEquals(20000, app().getPackageManager().getPackageInfo(app().getPackageName(), 0).getLongVersionCode());
            Intent relaunch = shadowOf(app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
            // The saved profile in the relaunch no longer holds update-scan2deploy, so the
            // relaunched run does not update again.
            assertFalse(new JSONObject(relaunch.getStringExtra(MainActivity.SAVED_QR_DATA)).has("update-scan2deploy"));
            Host.shutdown();
            Host.boot();
            // The relaunch intent is replayed on a freshly booted host and must run to done.
            Host.launch(relaunch);
            awaitLog(string(R.string.done2));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anUpdateInTheServiceIsRelaunchedThereWithItsStagingNetworksDropped() throws Exception {
        // Sets up the state left by a self update started from the service: a saved profile with a
        // staging network, plus the start-service and post-process flags.
        SelfUpdateAppData data = new SelfUpdateAppData(app());
        JSONObject profile = Codec.profile().put("network", new JSONObject().put("essid", "guest").put("availability", "staging"));
        data.setSavedQrData(profile.toString());
        data.setStartService(true);
        data.setPostProcessJson(true);
        // MY_PACKAGE_REPLACED leads to a restart of S2dService with encoding json; the staging
        // network is dropped from the data and the saved profile is cleared.
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Host.await(() -> true, 1);
        Intent relaunch = shadowOf(app()).getNextStartedService();
        assertEquals("json", relaunch.getStringExtra("encoding"));
        assertFalse(new JSONObject(relaunch.getStringExtra("data")).has("network"));
        assertNull(data.getSavedQrData());
    }

    @Test
    public void anUpdateToTheSameAnOlderOrAnUnsupportedVersionIsSkipped() throws Exception {
        // Each case gives an update-version and the message that must be recorded; 12599 is paired
        // with the same-version message. updateScan2Deploy must return false for all three.
        Object[][] cases = {
                {12599, string(R.string.update_skipped_same_version, app().getPackageName())},
                {2000, string(R.string.downgrading_skipped, app().getPackageName())},
                {1875, string(R.string.update_skipped_unsupported, app().getPackageName())},
        };
        for (Object[] update : cases) {
            // A new Recorder for each case, so has() sees only that case's messages.
            Host.Recorder recorder = new Host.Recorder();
            JSONObject profile = Codec.profile().put("update-scan2deploy", new JSONObject().put("update-version", update[0]));
            assertFalse(SelfUpdateState.updateScan2Deploy(profile, recorder, app()));
            assertTrue(recorder.has((String) update[1]));
        }
    }
}
