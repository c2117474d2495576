// Stand-in for the handheld maker's scanner SDK (not served by any registry): see README.md.
package com.belnozo.decode;

/**
 * The reader's visual formatter, one per device, on or off.
 */
public class VisualFormatter {
    private static final VisualFormatter INSTANCE = new VisualFormatter();

    private boolean _enabled = true;

    public static VisualFormatter getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnable(boolean enable) {
        _enabled = enable;
    }
}
