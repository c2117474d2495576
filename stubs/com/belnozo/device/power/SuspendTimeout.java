// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.power;

/**
 * How long the device stays awake without use; NEVER keeps it awake.
 */
public final class SuspendTimeout {
    public static final SuspendTimeout NEVER = new SuspendTimeout(0);

    private final int _seconds;

    private SuspendTimeout(int seconds) {
        _seconds = seconds;
    }

    public static SuspendTimeout fromSeconds(int seconds) {
        return seconds > 0 ? new SuspendTimeout(seconds) : NEVER;
    }

    public int toSeconds() {
        return _seconds;
    }
}
