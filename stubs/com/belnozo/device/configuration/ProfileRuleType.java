// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.configuration;

import java.util.ArrayList;

/**
 * Applies a profile while the given package (or only the listed classes of it) is in front.
 */
public class ProfileRuleType {
    public String name;
    public String profile;
    public String packageName;
    public ArrayList<String> classes;
}
