// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.power;

import android.app.ActivityThread;
import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.belnozo.device.BootType;

/**
 * The device's power settings, held in memory, and its restarts, handed on to Android: a reboot
 * to android.os.PowerManager.reboot with the boot type as reason, a reset to
 * DevicePolicyManager.wipeData (a factory reset wipes the external storage and the reset
 * protection data too).
 */
public class PowerManager {
    private static SuspendTimeout _onPower = SuspendTimeout.NEVER;
    private static SuspendTimeout _onBattery = SuspendTimeout.fromSeconds(60);

    public SuspendTimeout getSuspendTimeout(boolean onPower) {
        return onPower ? _onPower : _onBattery;
    }

    public void setSuspendTimeout(SuspendTimeout timeout, boolean onPower) {
        if (onPower)
            _onPower = timeout;
        else
            _onBattery = timeout;
    }

    public void reboot(BootType type) {
        Context context = ActivityThread.currentApplication();
        if (type == BootType.RESET) {
            ((android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(type.name());
        } else {
            ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).wipeData(type == BootType.FACTORY_RESET
                    ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE | DevicePolicyManager.WIPE_RESET_PROTECTION_DATA
                    : 0);
        }
    }
}
