package com.belnozo.scan2deploy;

import android.app.AlarmManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The alarm service's side of setTime, which Robolectric's own shadow leaves out: the clock the
 * app set.
 */
@Implements(AlarmManager.class)
public class HostAlarmManager extends ShadowAlarmManager {
    public static long time;

    @Implementation
    protected void setTime(long millis) {
        time = millis;
    }
}
