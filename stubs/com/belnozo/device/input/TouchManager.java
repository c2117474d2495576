// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.input;

/**
 * Locks and unlocks the touch screen, one state per device.
 */
public class TouchManager {
    private static volatile boolean _locked;

    public boolean isInputLocked() {
        return _locked;
    }

    public void lockInput(boolean lock) {
        _locked = lock;
    }
}
