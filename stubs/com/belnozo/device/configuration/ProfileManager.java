// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.configuration;

import android.content.Context;

import com.belnozo.device.PersistenceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The device's profiles and the rules that apply them, held in memory. 0 is success, -1 a profile
 * or rule that is not there.
 */
public class ProfileManager {
    private static final List<ProfileType> PROFILES = new ArrayList<>();
    private static final List<ProfileRuleType> RULES = new ArrayList<>();

    public ProfileManager(Context context) {
    }

    public ArrayList<ProfileType> getProfilesList() {
        synchronized (PROFILES) {
            return new ArrayList<>(PROFILES);
        }
    }

    public int createProfile(String name, HashMap<Integer, String> settings, String description, PersistenceType persistence) {
        deleteProfile(name);
        ProfileType profile = new ProfileType();
        profile.name = name;
        profile.settings = new HashMap<>(settings);
        synchronized (PROFILES) {
            PROFILES.add(profile);
        }
        return 0;
    }

    public int deleteProfile(String name) {
        synchronized (PROFILES) {
            return PROFILES.removeIf(profile -> profile.name.equals(name)) ? 0 : -1;
        }
    }

    public ArrayList<ProfileRuleType> getProfileRulesList() {
        synchronized (RULES) {
            return new ArrayList<>(RULES);
        }
    }

    public int addProfileRule(CharSequence ruleName, String profileName, String packageName, ArrayList<String> classes) {
        if (getProfilesList().stream().noneMatch(profile -> profile.name.equals(profileName)))
            return -1;
        removeProfileRule(ruleName.toString());
        ProfileRuleType rule = new ProfileRuleType();
        rule.name = ruleName.toString();
        rule.profile = profileName;
        rule.packageName = packageName;
        rule.classes = new ArrayList<>(classes);
        synchronized (RULES) {
            RULES.add(rule);
        }
        return 0;
    }

    public int removeProfileRule(String name) {
        synchronized (RULES) {
            return RULES.removeIf(rule -> rule.name.equals(name)) ? 0 : -1;
        }
    }
}
