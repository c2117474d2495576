// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.configuration;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks device properties up by name. This stand-in knows the target-mode pair, ids 9 and 11,
 * and no others.
 */
public class ConfigurationManager {
    private static final Map<String, Integer> IDS = new HashMap<>();

    static {
        IDS.put("TARGET_MODE", 9);
        IDS.put("TARGET_MODE_ENABLE", 11);
    }

    public ConfigurationManager(Context context) {
    }

    public Property getPropertyByName(String name) {
        Integer id = IDS.get(name);
        return id == null ? null : new Property(id);
    }
}
