/*
 * Runs profile scripts end to end. Each test lays out files in temporary folders and sets up fake
 * packages and device-admin state. It then launches the app with a JSON profile whose global
 * section holds the script inline or names a script file, waits for the run's closing log line and
 * checks what the statements changed on the device. Statements sit under [Pre-Install], [Install]
 * and [Post-Install] headers. A statement that fails ends the run with the execution-failed
 * message, while a line the parser rejects ends it with the parsing-failed one.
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

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.belnozo.util.data.ZipInflater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The script of a profile: its sections, @onerror next, and every statement with its effect.
 */
public class ScriptTest extends HostTest {
    /**
     * The app's own admin component: the policy calls below act as it, and the permission grant
     * state is read through it.
     */
    private static final ComponentName ADMIN = DeviceOwnerReceiver.getComponentName(app());

    /**
     * Every broadcast Robolectric recorded for the app with exactly this action.
     */
    private static List<Intent> broadcasts(String action) {
        return shadowOf(app()).getBroadcastIntents().stream().filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    /**
     * Lists the activities held as persistent preferred for the package; the filter list is filled
     * as well but dropped.
     */
    private static List<ComponentName> preferred(String packageName) {
        List<ComponentName> activities = new ArrayList<>();
        shadowOf(app().getPackageManager()).getPersistentPreferredActivities(new ArrayList<IntentFilter>(), activities, packageName);
        return activities;
    }

    /**
     * Runs one statement of each kind. The setup arranges what each one needs: a zip to inflate, a
     * nested folder to delete, an APK to install, installed packages to remove and to unhide, an
     * old admin to disown and a key mapping file.
     */
    @Test
    public void everyStatementRunsWithItsEffectAcrossTheThreeSections() throws Exception {
        File work = tmp("script");
        File content = tmp("content");
        Files.write(new File(content, "settings.txt").toPath(), "hello".getBytes());
        File zip = new File(work, "payload.zip");
        // ZipInflater is created through an empty anonymous subclass to reach makeZip, which packs
        // the content folder into payload.zip.
        new ZipInflater() { }.makeZip(content, zip);
        File old = new File(work, "old/deep");
        old.mkdirs();
        Files.write(new File(old, "stale.txt").toPath(), "x".getBytes());
        // The APK that Host.apk builds, requesting the camera permission, is moved into the work
        // folder so that the install statement names a path there.
        File apk = Files.move(Host.apk("com.example.one", 1, Manifest.permission.CAMERA).toPath(), new File(work, "one-1.apk").toPath()).toFile();
        Host.install(Host.apk("com.example.gone", 1), 0);
        Host.install(Host.apk("com.example.hidden", 1), 0);
        Host.dpm().setApplicationHidden(ADMIN, "com.example.hidden", true);
        ComponentName oldAdmin = new ComponentName("com.example.old", "com.example.old.Admin");
        shadowOf(Host.dpm()).setActiveAdmin(oldAdmin);
        File keys = new File(work, "keys.xml");
        Files.write(keys.toPath(), "<keys/>".getBytes());
        // The categories are joined with a pipe, the form the become statements take them in.
        String home = "android.intent.category.HOME|android.intent.category.DEFAULT";

        // The two uninstall lines cover one installed package and one absent package, and there is
        // no @onerror next; the run still reaches done, so removing a missing package does not
        // stop the script.
        JSONArray script = new JSONArray()
                .put("# lines before any header go to [Install]")
                .put("wait 10")
                .put("[Pre-Install]")
                .put("inflate " + zip + " " + work + "/payload")
                .put("delete " + work + "/old")
                .put("copy " + work + "/payload/settings.txt '" + work + "/copied file.txt' true")
                .put("[Install]")
                .put("install " + apk)
                .put("uninstall com.example.gone")
                .put("uninstall com.example.absent")
                .put("grant com.example.one -p android.permission.CAMERA -s deny")
                .put("own com.example.admin/.Admin")
                .put("disown com.example.old/.Admin")
                .put("[Post-Install]")
                .put("update " + work + "/ota.zip factory true")
                .put("set_setting GLOBAL stay_on_while_plugged_in 7")
                .put("disable_app com.example.one")
                .put("enable_app com.example.hidden")
                .put("battery_optimization DISABLE com.example.one")
                .put("become com.example.home .Home " + home)
                .put("become com.example.other .Home " + home)
                .put("clear com.example.other")
                .put("broadcast -a com.example.PING --es key value --ez flag true")
                .put("shell am broadcast -a com.example.SHELL --es via shell")
                .put("shell touch " + work + "/touched")
                .put("start -n com.example.one/.Main")
                .put("launch " + app().getPackageName() + " string:mode=kiosk")
                .put("install_key_mapping " + keys);
        // The script goes in as a JSON array with one statement per element, next to an install
        // path in a temporary folder.
        JSONObject profile = Codec.profile().put("global", new JSONObject().put("script", script).put("install-path", tmp("install").getPath()));
        Host.launch("data", profile.toString(), "encoding", "json");
        awaitLog(string(R.string.done2));

        assertEquals("hello", new String(Files.readAllBytes(new File(work, "payload/settings.txt").toPath())));
        assertFalse(new File(work, "old").exists());
        assertTrue(new File(work, "copied file.txt").exists());
        assertEquals(1, app().getPackageManager().getPackageInfo("com.example.one", PackageManager.MATCH_UNINSTALLED_PACKAGES).getLongVersionCode());
        assertTrue(app().getPackageManager().getInstalledPackages(0).stream().noneMatch(info -> info.packageName.equals("com.example.gone")));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED, Host.dpm().getPermissionGrantState(ADMIN, "com.example.one", Manifest.permission.CAMERA));
        assertTrue(Host.dpm().isAdminActive(new ComponentName("com.example.admin", "com.example.admin.Admin")));
        assertFalse(Host.dpm().isAdminActive(oldAdmin));
        // The update statement starts a service rather than an activity, carrying the file path
        // and the factory flag true as reset 1.
        Intent ota = shadowOf(app()).getNextStartedService();
        assertEquals(new File(work, "ota.zip").getPath(), ota.getStringExtra("path"));
        assertEquals(1, ota.getIntExtra("reset", -1));
        assertEquals("7", Settings.Global.getString(app().getContentResolver(), "stay_on_while_plugged_in"));
        assertTrue(Host.dpm().isApplicationHidden(ADMIN, "com.example.one"));
        assertFalse(Host.dpm().isApplicationHidden(ADMIN, "com.example.hidden"));
        assertTrue(logged("BATTERY_OPTIMIZATION DISABLE com.example.one " + string(R.string.done)));
        // become ran for two packages with the same home categories, and the second was then
        // cleared, so only the first keeps a preferred activity.
        assertEquals(1, preferred("com.example.home").size());
        assertTrue(preferred("com.example.other").isEmpty());
        assertTrue(broadcasts("com.example.PING").get(0).getBooleanExtra("flag", false));
        assertEquals("shell", broadcasts("com.example.SHELL").get(0).getStringExtra("via"));
        assertTrue(new File(work, "touched").exists());
        // getNextStartedActivity hands out started activities one at a time, so this drains them
        // all; start and launch each add one.
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; )
            started.add(intent);
        assertTrue(started.stream().anyMatch(intent -> intent.getComponent().getClassName().equals("com.example.one.Main")));
        assertTrue(started.stream().anyMatch(intent -> "kiosk".equals(intent.getStringExtra("mode"))));
        // The key mapping statement is only checked for not logging its failure line.
        assertFalse(logged("INSTALL_KEY_MAPPING " + keys + " REBOOT_PERSISTENT failed"));
    }

    @Test
    public void aScriptFileStopsAtAFailingStatementUnlessOnerrorNextPrecedesIt() throws Exception {
        File target = tmp("target");
        File marker = new File(target, "marker");
        // The script value is a bare file name, so the app reads it from target-path. The copy and
        // the key mapping both fail, but each is preceded by @onerror next. The battery statement
        // has none, so its failure ends the run, and the shell touch after it never creates the
        // marker.
        Files.write(new File(target, "deploy.s2d").toPath(), String.join("\n",
                "[Pre-Install]",
                "@onerror next",
                "copy /nonexistent/a " + target + "/a",
                "@onerror next",
                "install_key_mapping /nonexistent/keys.xml",
                "[Install]",
                "battery_optimization disable bad/50%",
                "shell touch " + marker).getBytes());
        JSONObject profile = Codec.profile().put("global", new JSONObject().put("script", "deploy.s2d")
                .put("target-path", target.getPath()).put("install-path", tmp("install").getPath()));
        // a device in Turkish, where "i".toUpperCase() is a dotted capital
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            Host.launch("data", profile.toString(), "encoding", "json");
            awaitLog(string(R.string.script_execution_failed));
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(logged(string(R.string.file_not_found, "/nonexistent/keys.xml")));
        // The failure is logged twice: once through the statement_failed resource and once as a
        // plain English line.
        assertTrue(logged(string(R.string.statement_failed, "BATTERY_OPTIMIZATION DISABLE bad/50%")));
        assertTrue(logged("statement 'BATTERY_OPTIMIZATION DISABLE bad/50%' has failed"));
        assertFalse(marker.exists());
    }

    @Test
    public void anUnknownStatementOrInvalidArgumentsFailTheParse() throws Exception {
        // An unknown statement and an unknown battery optimization mode both fail parsing, and the
        // run ends failed. Each line runs on its own device, with a boot before launch and a
        // shutdown after, on top of the boot and shutdown HostTest does around the test.
        for (String line : new String[] {"dance", "battery_optimization SLEEP com.example.one"}) {
            Host.boot();
            JSONObject profile = Codec.profile().put("global", new JSONObject().put("script", new JSONArray().put(line))
                    .put("install-path", tmp("install").getPath()));
            Host.launch("data", profile.toString(), "encoding", "json");
            awaitLog(string(R.string.script_parsing_failed));
            awaitLog(string(R.string.failed_strong));
            Host.shutdown();
        }
    }
}
