/*
 * Checks ApplicationManager against the host's package manager: it compares versions and install
 * state, installs and uninstalls on a separate thread, launches by intent URI or by package with
 * extras, and sets and clears a preferred home activity. Host.apk builds an archive for a package
 * name and version code, and Host.install registers it with the given application flags. Install
 * and uninstall block, so each runs on a worker thread that the test polls with Host.await.
 */
package com.belnozo.util.system;

import static com.belnozo.scan2deploy.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.belnozo.scan2deploy.Host;
import com.belnozo.scan2deploy.HostTest;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ApplicationManager on Android's package manager, package installer and device policy manager.
 */
public class ApplicationManagerTest extends HostTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own manager on the
     * app context.
     */
    private final ApplicationManager _manager = new ApplicationManager(app());

    @Test
    public void versionsCompareNewerSameOlderAndNotInstalled() throws Exception {
        // With version 2 installed, archives at 3, 2 and 1 compare as 1, 0 and -1, and an archive
        // of a package that is not installed compares as 1.
        Host.install(Host.apk("com.example.one", 2), ApplicationInfo.FLAG_SYSTEM);
        assertEquals(1, _manager.comparePackageVersion(Host.apk("com.example.one", 3)));
        assertEquals(0, _manager.comparePackageVersion(Host.apk("com.example.one", 2)));
        assertEquals(-1, _manager.comparePackageVersion(Host.apk("com.example.one", 1)));
        assertEquals(1, _manager.comparePackageVersion(Host.apk("com.example.two", 1)));
        // The name and version form compares the same way: version 1 is older than the installed
        // 2, and a missing package gives 1.
        assertEquals(-1, _manager.comparePackageVersion("com.example.one", 1));
        assertEquals(1, _manager.comparePackageVersion("com.example.two", 1));
        // The FLAG_SYSTEM used at install time is what makes the package count as preinstalled.
        assertTrue(_manager.isPreinstalled("com.example.one"));
        assertFalse(_manager.isInstalled("com.example.two"));
        // A path with no archive behind it gives null instead of throwing.
        assertNull(_manager.getPackageName(new File("/nowhere.apk")));
    }

    @Test
    public void installBlocksUntilTheStatusBroadcastThenReportsTheInstalledVersion() throws Exception {
        File apk = Host.apk("com.example.one", 5);
        AtomicBoolean installed = new AtomicBoolean();
        // install blocks, so it runs on its own thread; it must still be alive after 500 ms and
        // then finish within 10 seconds, reporting success.
        Thread thread = new Thread(() -> installed.set(_manager.install(app(), "com.example.one", apk, 82)));
        thread.start();
        thread.join(500);
        assertTrue("waits for the status broadcast", thread.isAlive());

        Host.await(() -> !thread.isAlive(), 10);
        assertTrue(installed.get());
        // The installed record must now carry the archive's version code, 5.
        assertEquals(5, app().getPackageManager().getPackageInfo("com.example.one", 0).getLongVersionCode());
    }

    @Test
    public void uninstallRemovesThePackage() throws Exception {
        Host.install(Host.apk("com.example.one", 1), 0);
        AtomicBoolean removed = new AtomicBoolean();
        // uninstall also blocks, so it runs on a worker thread; afterwards the package must no
        // longer count as installed.
        Thread thread = new Thread(() -> removed.set(_manager.uninstall(app(), "com.example.one", 2)));
        thread.start();
        Host.await(() -> !thread.isAlive(), 10);
        assertTrue(removed.get());
        assertFalse(_manager.isInstalled("com.example.one"));
    }

    @Test
    public void launchesAnIntentUriAndAPackageWithExtras() {
        // The component ".Main" is taken relative to the package, giving com.example.one.Main; a
        // malformed URI returns false instead of throwing.
        assertTrue(_manager.launch("intent:#Intent;action=android.intent.action.VIEW;component=com.example.one/.Main;end", false));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.one", "com.example.one.Main"), started.getComponent());
        assertFalse(_manager.launch("intent:#Intent;bad", false));

        Bundle extras = new Bundle();
        extras.putString("mode", "kiosk");
        // The extras must reach the started intent; a package that is not installed returns false.
        assertTrue(_manager.launch(app().getPackageName(), extras));
        started = shadowOf(app()).getNextStartedActivity();
        assertEquals(app().getPackageName(), started.getComponent().getPackageName());
        assertEquals("kiosk", started.getStringExtra("mode"));
        assertFalse(_manager.launch("com.example.none", extras));
    }

    @Test
    public void setsAndClearsThePreferredHomeActivity() {
        // ".Home" expands to com.example.home.Home, and the stored filter keeps the HOME category.
        // Clearing must leave no preferred activity for the package.
        assertTrue(_manager.becomePreferredActivity("com.example.home", ".Home", new String[] {Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT}));
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> activities = new ArrayList<>();
        shadowOf(app().getPackageManager()).getPersistentPreferredActivities(filters, activities, "com.example.home");
        assertEquals(new ComponentName("com.example.home", "com.example.home.Home"), activities.get(0));
        assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));

        assertTrue(_manager.clearPreferredActivities("com.example.home"));
        activities.clear();
        shadowOf(app().getPackageManager()).getPersistentPreferredActivities(filters, activities, "com.example.home");
        assertTrue(activities.isEmpty());
    }
}
