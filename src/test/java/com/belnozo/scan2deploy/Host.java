package com.belnozo.scan2deploy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.IDeviceIdleController;
import android.os.Looper;

import com.belnozo.interfaces.device.CryptoManager;
import com.belnozo.interfaces.device.ICryptoManager;
import com.belnozo.scan2deploy.fsm.Automata;
import com.belnozo.scan2deploy.fsm.BarcodeState;
import com.belnozo.scan2deploy.fsm.DecodeState;
import com.belnozo.scan2deploy.fsm.NullState;
import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.scan2deploy.fsm.State;
import com.belnozo.util.ScannerUtils;
import com.belnozo.util.io.FileSystem;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: Android under Robolectric, made the app's device, with the
 * provisioning (device owner), the device's services, USB sticks, and the clock that
 * runs the main looper while the app's own threads work.
 */
public final class Host {
    private static final List<ActivityController<MainActivity>> LAUNCHED = new ArrayList<>();
    private static final List<File> FOLDERS = new ArrayList<>();
    private static File _tmp;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static DevicePolicyManager dpm() {
        return (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static String string(int id, Object... args) {
        return app().getString(id, args);
    }

    /**
     * A fresh device: the app's static state cleared, the device's crypto and device idle services
     * registered, and this app its device owner.
     */
    public static void boot() throws Exception {
        restart();
        _tmp = Files.createTempDirectory("s2d").toFile();
        FOLDERS.add(_tmp);
        ShadowServiceManager.addBinderService(DecodeState.CRYPTO_SERVICE, ICryptoManager.class, new CryptoManager());
        ShadowServiceManager.addBinderService("deviceidle", IDeviceIdleController.class, new IDeviceIdleController.Default() {
            private final Set<String> _whitelist = new HashSet<>();

            @Override
            public void addPowerSaveWhitelistApp(String name) {
                _whitelist.add(name);
            }

            @Override
            public void removePowerSaveWhitelistApp(String name) {
                _whitelist.remove(name);
            }

            @Override
            public boolean isPowerSaveWhitelistApp(String name) {
                return _whitelist.contains(name);
            }
        });
        shadowOf(dpm()).setDeviceOwner(DeviceOwnerReceiver.getComponentName(app()));
        // what the app does first when it starts, for the tests that drive a state directly
        DeviceOwnerReceiver.selfGrantPermissions(app(), dpm());
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.packageName = "android";
        shadowOf(app().getPackageManager()).addPermissionInfo(camera);
    }

    /** The app's static state cleared, as in a new process of the app. */
    public static void restart() {
        ReflectionHelpers.<List<String>>getStaticField(MainActivity.class, "outputList").clear();
        MainActivity.active.set(false);
        ReflectionHelpers.setStaticField(NullState.class, "_isAborted", false);
        ReflectionHelpers.setStaticField(ScannerUtils.class, "_stashedSettings", false);
        S2dService.isRunning = false;
        S2dService.isEnterprise = false;
        S2dService.feedbackJson = new JSONObject();
    }

    /** A folder of this test's own. */
    public static File tmp(String name) {
        File file = new File(_tmp, name);
        file.mkdirs();
        return file;
    }

    /**
     * Installs an APK as the system does, with ApplicationInfo flags (FLAG_SYSTEM: preinstalled);
     * null when it is no APK.
     */
    public static PackageInfo install(File apk, int flags) {
        PackageManager pm = app().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_PERMISSIONS);
        if (info == null)
            return null;
        try {
            // an update keeps the installed app's components and theme, and takes the new version
            PackageInfo installed = pm.getPackageInfo(info.packageName, PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
            installed.setLongVersionCode(info.getLongVersionCode());
            installed.versionName = info.versionName;
            info = installed;
        } catch (PackageManager.NameNotFoundException e) {
            // a new package
        }
        info.applicationInfo.flags |= flags;
        shadowOf(pm).installPackage(info);
        return info;
    }

    /** Runs the main looper until the condition holds. */
    public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        assertTrue("timed out; log: " + log(), condition.getAsBoolean());
    }

    /** The lines of the screen's log. */
    public static List<String> log() {
        return new ArrayList<>(ReflectionHelpers.<List<String>>getStaticField(MainActivity.class, "outputList"));
    }

    public static boolean logged(String text) {
        for (String line : log()) {
            if (line.contains(text))
                return true;
        }
        return false;
    }

    /** Waits until a line of the log holds the text. */
    public static void awaitLog(String text) throws InterruptedException {
        await(() -> logged(text), 60);
    }

    public static State state(MainActivity activity) {
        return ReflectionHelpers.<Automata>getField(activity, "_automata").getState();
    }

    /** Waits until the app is back waiting for a barcode. */
    public static void awaitWaiting(MainActivity activity) throws InterruptedException {
        await(() -> state(activity) instanceof BarcodeState, 60);
    }

    /** Launches MainActivity with the intent as Android does; the test stops it with {@link #close}. */
    public static ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        LAUNCHED.add(controller);
        controller.create();
        // as on a device, the automata thread is through its enter() (which resets the automata)
        // and into its loop before onResume
        Object looping = ReflectionHelpers.getField(controller.get(), "_automataThread");
        if (looping != null) {
            Thread thread = ReflectionHelpers.getField(looping, "_thread");
            await(() -> thread.getState() == Thread.State.TIMED_WAITING, 10);
        }
        return controller.start().postCreate(null).resume().visible();
    }

    public static ActivityController<MainActivity> launch(String... extras) throws InterruptedException {
        Intent intent = new Intent(app(), MainActivity.class);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return launch(intent);
    }

    public static void close(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        LAUNCHED.remove(controller);
    }

    /** Removes the folders of the test. */
    public static void clean() {
        for (File folder : FOLDERS)
            FileSystem.delete(folder);
        FOLDERS.clear();
    }

    /** Stops what the test left running: the activities it launched, and so their threads. */
    public static void shutdown() {
        List<ActivityController<MainActivity>> launched = new ArrayList<>(LAUNCHED);
        LAUNCHED.clear();
        for (ActivityController<MainActivity> controller : launched)
            close(controller);
    }

    /** The barcode as the scanner sends it. */
    public static void scan(String barcode) {
        app().sendBroadcast(new Intent(MainActivity.RECEIVED_FROM_SCANNER_ACTION).putExtra(MainActivity.BARCODE_DATA, barcode));
    }

    public static void scan(List<String> parts) {
        for (String part : parts)
            scan(part);
    }

    /** An APK that aapt makes from a manifest with the package, version and permissions. */
    public static File apk(String packageName, int versionCode, String... permissions) throws Exception {
        File dir = Files.createTempDirectory(_tmp.toPath(), "apk").toFile();
        StringBuilder manifest = new StringBuilder("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"")
                .append(packageName).append("\" android:versionCode=\"").append(versionCode)
                .append("\" android:versionName=\"").append(versionCode).append(".0\">");
        for (String permission : permissions)
            manifest.append("<uses-permission android:name=\"").append(permission).append("\"/>");
        manifest.append("<uses-sdk android:minSdkVersion=\"26\" android:targetSdkVersion=\"30\"/><application/></manifest>");
        File xml = new File(dir, "AndroidManifest.xml");
        Files.write(xml.toPath(), manifest.toString().getBytes());
        File apk = new File(dir, packageName + "-" + versionCode + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", xml.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertTrue("aapt failed", aapt.waitFor() == 0);
        return apk;
    }

    /** A USB stick: a mass-storage device whose name is the folder holding its files. */
    public static UsbDevice stick(File folder) {
        UsbConfiguration configuration = new UsbConfiguration(1, "storage", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)});
        return new UsbDevice.Builder(folder.getPath(), 1, 2, 0, 0, 0, "maker", "stick", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** A publisher that keeps what a state publishes, for the states driven directly. */
    public static class Recorder implements Publisher {
        public final List<String> lines = new ArrayList<>();
        public boolean quitted;

        @Override
        public void show(String text) {
        }

        @Override
        public void publish(String format, Object... args) {
            lines.add(String.format(format, args));
        }

        @Override
        public void quit() {
            quitted = true;
        }

        public boolean has(String text) {
            return lines.stream().anyMatch(line -> line.contains(text));
        }
    }
}
