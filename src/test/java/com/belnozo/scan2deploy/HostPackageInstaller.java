package com.belnozo.scan2deploy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.VersionedPackage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The installer's side of installs and removals, as the system plays it, which Robolectric's own
 * shadow leaves out: a removal is answered at once, and a committed session installs the APK that
 * the app wrote into it.
 */
@Implements(PackageInstaller.class)
public class HostPackageInstaller extends ShadowPackageInstaller {

    @Implementation
    protected void uninstall(VersionedPackage versionedPackage, int flags, IntentSender statusReceiver) {
        String name = versionedPackage.getPackageName();
        boolean installed = Host.app().getPackageManager().getInstalledPackages(0).stream().anyMatch(info -> info.packageName.equals(name));
        if (installed)
            shadowOf(Host.app().getPackageManager()).removePackage(name);
        status(statusReceiver, installed);
    }

    private static void status(IntentSender receiver, boolean success) {
        try {
            receiver.sendIntent(Host.app(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                    success ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE), null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A session keeps the bytes written into it in a file; its commit installs them, and when they
     * replace the app itself the system tells the app (MY_PACKAGE_REPLACED).
     */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        private File _apk;

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            _apk = File.createTempFile("session", ".apk", Host.tmp("sessions"));
            return new FileOutputStream(_apk);
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            PackageInfo info = _apk != null ? Host.install(_apk, 0) : null;
            status(statusReceiver, info != null);
            if (info != null && info.packageName.equals(Host.app().getPackageName()))
                Host.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(info.packageName));
        }
    }
}
