// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.configuration;

import java.util.HashMap;

/**
 * A named set of device property values.
 */
public class ProfileType {
    public String name;
    public HashMap<Integer, String> settings;
}
