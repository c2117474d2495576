package com.belnozo.util.system;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.VersionedPackage;
import android.os.Bundle;
import android.util.Log;

import com.belnozo.scan2deploy.DeviceOwnerReceiver;
import com.belnozo.scan2deploy.InstallCompleteReceiver;
import com.belnozo.util.StopWatch;
import com.belnozo.util.io.FileSystem;
import com.belnozo.util.io.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Installs, removes and launches packages and sets preferred activities and admins, through
 * Android's API as the device owner does it. install and uninstall commit to the PackageInstaller
 * and block until its status broadcast reaches InstallCompleteReceiver, which calls
 * notifyComplete(), or until a time limit passes; then they report what the PackageManager shows.
 */
public class ApplicationManager {
    private static final long COMPLETION_TIMEOUT = 120000;
    private static final Object COMPLETION = new Object();
    private static boolean _completed;

    private final Context _context;
    private final PackageManager _packageManager;
    private final DevicePolicyManager _devicePolicyManager;
    private final ComponentName _admin;

    public ApplicationManager(Context context) {
        _context = context.getApplicationContext(); // launches run off the UI thread; an activity would walk its views
        _packageManager = context.getPackageManager();
        _devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        _admin = DeviceOwnerReceiver.getComponentName(context);
    }

    /**
     * Wakes the install or uninstall that waits for the installer's status.
     */
    public static void notifyComplete() {
        synchronized (COMPLETION) {
            _completed = true;
            COMPLETION.notifyAll();
        }
    }

    /**
     * Runs the command, logging its output; true when it exits with 0.
     */
    public static boolean shell(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (InputStream output = process.getInputStream()) {
                Log.d("Scan2Deploy", "shell: " + FileSystem.read(output, "UTF-8"));
            }
            return process.waitFor() == 0;
        } catch (IOException e) {
            Log.e("Scan2Deploy", "i/o exception", e);
        } catch (InterruptedException e) {
            Log.e("Scan2Deploy", "interrupted exception", e);
        }
        return false;
    }

    /**
     * Installs the archive with the given PackageManager install flags; true when the package then
     * stands installed at the archive's version.
     */
    public boolean install(Context context, String packageName, File apk, int flags) {
        PackageInstaller installer = _packageManager.getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        // the PackageManager install flags (replace, all users, downgrade) that the caller asks for
        params.installFlags |= flags;
        try {
            final PackageInstaller.Session session = installer.openSession(installer.createSession(params));
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length());
                 InputStream in = FileSystem.getFileInputStream(apk)) {
                IO.copy(out, in);
                session.fsync(out);
            }
            commitAndWait(() -> session.commit(getStatusReceiver(context)));
            session.close();
        } catch (IOException e) {
            Log.e("Scan2Deploy", "i/o exception", e);
            return false;
        }
        return comparePackageVersion(apk) == 0;
    }

    /**
     * Removes the package with the given PackageManager delete flags; true when it is gone.
     */
    public boolean uninstall(Context context, String packageName, int flags) {
        final PackageInstaller installer = _packageManager.getPackageInstaller();
        commitAndWait(() -> installer.uninstall(new VersionedPackage(packageName, PackageManager.VERSION_CODE_HIGHEST), flags, getStatusReceiver(context)));
        return !isInstalled(packageName);
    }

    /**
     * The package name in the archive, null when it can't be read.
     */
    public String getPackageName(File apk) {
        PackageInfo info = _packageManager.getPackageArchiveInfo(apk.getPath(), 0);
        return info != null ? info.packageName : null;
    }

    /**
     * The sign of the archive's version minus the installed one, positive when not installed.
     */
    public int comparePackageVersion(File apk) {
        PackageInfo archive = _packageManager.getPackageArchiveInfo(apk.getPath(), 0);
        return compareVersion(archive.packageName, archive.getLongVersionCode());
    }

    /**
     * The sign of the given version minus the installed one, positive when not installed.
     */
    public int comparePackageVersion(String packageName, int versionCode) {
        return compareVersion(packageName, versionCode);
    }

    private int compareVersion(String packageName, long versionCode) {
        try {
            return Long.signum(versionCode - _packageManager.getPackageInfo(packageName, 0).getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    public boolean isInstalled(String packageName) {
        try {
            _packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True for an app of the system image.
     */
    public boolean isPreinstalled(String packageName) {
        try {
            return (_packageManager.getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when one of the package's components is an active device admin.
     */
    public boolean isActiveAdmin(String packageName) {
        List<ComponentName> admins = _devicePolicyManager.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (admin.getPackageName().equals(packageName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Starts an intent: or android-app:// URI as a new task, clearing that task first when asked.
     */
    public boolean launch(String uri, boolean clearTask) {
        try {
            Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME);
            _context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | (clearTask ? Intent.FLAG_ACTIVITY_CLEAR_TASK : 0)));
            return true;
        } catch (URISyntaxException | ActivityNotFoundException e) {
            Log.e("Scan2Deploy", "can't launch " + uri, e);
            return false;
        }
    }

    /**
     * Starts the package's launch activity with the extras.
     */
    public boolean launch(String packageName, Bundle extras) {
        Intent intent = _packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null)
            return false;
        _context.startActivity(intent.putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    /**
     * Makes the activity the persistent preferred one for ACTION_MAIN with the categories.
     */
    public boolean becomePreferredActivity(String packageName, String activityName, String[] categories) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories)
            filter.addCategory(category);
        try {
            _devicePolicyManager.addPersistentPreferredActivity(_admin, filter, ComponentName.createRelative(packageName, activityName));
            return true;
        } catch (SecurityException e) {
            Log.e("Scan2Deploy", "security exception", e);
            return false;
        }
    }

    /**
     * Clears the package's persistent and ordinary preferred activities.
     */
    public boolean clearPreferredActivities(String packageName) {
        try {
            _devicePolicyManager.clearPackagePersistentPreferredActivities(_admin, packageName);
            _packageManager.clearPackagePreferredActivities(packageName);
            return true;
        } catch (SecurityException e) {
            Log.e("Scan2Deploy", "security exception", e);
            return false;
        }
    }

    /**
     * Hides (disables) or shows again the package's launcher entries.
     */
    public void setLauncherVisibility(String packageName, boolean hide) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        for (ResolveInfo info : _packageManager.queryIntentActivities(launcher, PackageManager.MATCH_DISABLED_COMPONENTS)) {
            _packageManager.setComponentEnabledSetting(new ComponentName(packageName, info.activityInfo.name),
                    hide ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Makes the admin component ("package/class") an active device admin.
     */
    public boolean own(String component) {
        ComponentName admin = ComponentName.unflattenFromString(component);
        if (admin == null)
            return false;
        _devicePolicyManager.setActiveAdmin(admin, false);
        return _devicePolicyManager.isAdminActive(admin);
    }

    /**
     * Removes the admin component ("package/class") from the active device admins.
     */
    public boolean disown(String component) {
        ComponentName admin = ComponentName.unflattenFromString(component);
        if (admin == null)
            return false;
        _devicePolicyManager.removeActiveAdmin(admin);
        return !_devicePolicyManager.isAdminActive(admin);
    }

    private static IntentSender getStatusReceiver(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, InstallCompleteReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender();
    }

    /**
     * Runs the commit, then waits until notifyComplete() or the time limit.
     */
    private static void commitAndWait(Runnable commit) {
        synchronized (COMPLETION) {
            _completed = false;
            commit.run();
            StopWatch watch = new StopWatch();
            while (!_completed && !watch.elapsed(COMPLETION_TIMEOUT)) {
                try {
                    COMPLETION.wait(1000);
                } catch (InterruptedException e) {
                    Log.e("Scan2Deploy", "interrupted exception", e);
                    return;
                }
            }
        }
    }
}
