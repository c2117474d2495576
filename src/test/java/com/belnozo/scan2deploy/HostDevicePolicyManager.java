package com.belnozo.scan2deploy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * The device policy service's side of the calls that Robolectric's own shadow leaves out, as the
 * system does them for the device owner: global settings land in Settings.Global, the status bar,
 * keyguard and profile name are kept, and an admin made active is active.
 */
@Implements(DevicePolicyManager.class)
public class HostDevicePolicyManager extends ShadowDevicePolicyManager {
    public static boolean statusBarDisabled;
    public static boolean keyguardDisabled;
    public static String profileName;

    @Implementation
    protected void setGlobalSetting(ComponentName admin, String setting, String value) {
        Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), setting, value);
    }

    @Implementation
    protected boolean setStatusBarDisabled(ComponentName admin, boolean disabled) {
        statusBarDisabled = disabled;
        return true;
    }

    @Implementation
    protected boolean setKeyguardDisabled(ComponentName admin, boolean disabled) {
        keyguardDisabled = disabled;
        return true;
    }

    @Implementation
    protected void setProfileName(ComponentName admin, String name) {
        profileName = name;
    }

    @Implementation
    protected void setActiveAdmin(ComponentName admin, boolean refreshing) {
        setActiveAdmin(admin);
    }
}
