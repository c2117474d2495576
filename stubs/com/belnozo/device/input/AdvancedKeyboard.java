// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.input;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Installs key mapping files; the device keeps each installed file with how long it lasts.
 */
public class AdvancedKeyboard {
    public enum PersistenceType {
        REBOOT_PERSISTENT,
        ENTERPRISE_RESET_PERSISTENT,
        FACTORY_RESET_PERSISTENT
    }

    private final Map<String, PersistenceType> _installed = new HashMap<>();

    public boolean installKeyboard(String path, PersistenceType persistence) {
        if (!new File(path).canRead())
            return false;
        _installed.put(path, persistence);
        return true;
    }
}
