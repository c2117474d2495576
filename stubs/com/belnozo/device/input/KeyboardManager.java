// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.input;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's keyboard: this handheld has no extra triggers (no pistol grip), and one
 * advanced keyboard that takes key mapping files.
 */
public class KeyboardManager {
    private static final AdvancedKeyboard ADVANCED_KEYBOARD = new AdvancedKeyboard();

    public List<Trigger> getAvailableTriggers() {
        return new ArrayList<>();
    }

    public AdvancedKeyboard getAdvancedKeyboard() {
        return ADVANCED_KEYBOARD;
    }
}
