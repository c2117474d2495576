/*
 * Static helpers for Android permissions. They check and request runtime permissions, read a
 * result array from a permission request, open the screen where the user allows writing system
 * settings, and test whether the app runs as the system user or is signed like the platform
 * package. A typical flow calls unlocked first, calls unlock when it returns false, and then
 * checks the returned results with granted.
 */
package com.belnozo.util.system;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public final class Permissions {

    private static final int SYSTEM_UID = 1000;

    public static boolean canWrite (Context context) {
        return Settings.System.canWrite(context);
    }

    public static void requestWrite (Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package URI opens the settings page for this app itself rather than the general
        // list.
        intent.setData(Uri.parse("package:"+context.getPackageName()));
        context.startActivity(intent);
    }

    public static boolean unlocked (Activity activity, String[] perms) {
        boolean ret = true;
        // Stops at the first permission that is not granted; an empty array counts as unlocked.
        for (String perm : perms) {
            if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    public static void unlock (Activity activity, String[] perms, int requestCode) {
        // only request what hasn't already been granted
        List<String> list = new ArrayList<>();
        for (String perm : perms) {
            if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                list.add(perm);
            }
        }
        // If every permission is already granted, no request is made, so no result arrives for
        // this request code.
        if (!list.isEmpty()) {
            activity.requestPermissions(list.toArray(new String[0]), requestCode);
        }
    }

    public static boolean granted (String[] perms, int[] results) {
        // all must be granted
        if (results.length > 0) {
            boolean ret = true;
            for (int result : results) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    ret = false;
                    break;
                }
            }
            return ret;
        } else {
            return false;
        }
    }

    public static boolean isSystemUid () {
        return android.os.Process.myUid() == SYSTEM_UID;
    }

    public static boolean isSystemApp (Context context) {
        boolean ret = false;
        try {
            String pkgName = context.getPackageName();
            PackageManager pkgMgr = context.getPackageManager();
            PackageInfo pkgInfo = pkgMgr.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            PackageInfo sysInfo = pkgMgr.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            if (pkgInfo != null && pkgInfo.signatures != null) {
                // Only the first signature of each package is compared. A package name that can't
                // be found leaves the result false.
                if (sysInfo.signatures[0].equals(pkgInfo.signatures[0])) {
                    ret = true;
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        return ret;
    }
}
