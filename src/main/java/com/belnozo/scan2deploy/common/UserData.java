/*
 * Stores one string under a single key in the USER_DATA preferences file. Setting null deletes the
 * key, so hasKey reports whether a value is stored, and getKey returns the caller's default when
 * none is.
 */
package com.belnozo.scan2deploy.common;

import android.content.Context;

public class UserData {
    private static final String PREFERENCE_KEY = "key";

    private final AppPreferences _preferences;

    public UserData(Context context) {
        _preferences = new AppPreferences(context, AppPreferences.File.USER_DATA);
    }

    public String getKey(String defaultValue) {
        return _preferences.getString(PREFERENCE_KEY, defaultValue);
    }

    public void setKey(String value) {
        if (value != null)
            _preferences.put(PREFERENCE_KEY, value);
        else
            _preferences.remove(PREFERENCE_KEY);
    }

    public boolean hasKey() {
        return _preferences.contains(PREFERENCE_KEY);
    }
}
