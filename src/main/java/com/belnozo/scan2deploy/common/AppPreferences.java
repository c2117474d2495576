/*
 * Wraps one named, app-private SharedPreferences file for typed reads and immediate writes, and
 * groups the file names and key names that other classes pass to it. The constructor opens the
 * file and keeps one editor for the whole life of the object. Every put or remove stages its
 * change on that editor and applies it at once, so callers need no separate commit step. Reads go
 * straight to the preferences, which already hold applied edits in memory.
 */
package com.belnozo.scan2deploy.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class AppPreferences {
    public static final class Cleanup {
        public static final String INFLATED_FILES_KEY = "inflatedFiles";
    }

    public static final class Enterprise {
        public static final String ENCODED_DATA_KEY = "encodedData";
        public static final String IS_STAGER_DEPLOYMENT = "isStagerDeployment";
        public static final String SKIP_ENTERPRISE_KEY = "skipEnterprise";
    }

    public static final class File {
        public static final String CLEANUP = "com.belnozo.scan2deploy.CLEANUP_PREFERENCES";
        public static final String ENTERPRISE = "com.belnozo.scan2deploy.ENTERPRISE_PREFERENCES";
        public static final String SELF_UPDATE = "SELF_UPDATE_APP_DATA";
        public static final String USER_DATA = "com.belnozo.scan2deploy.USER_DATA_PREFERENCES";
    }

    /**
     * Shared by every writer on this instance and exposed by getEditor, so changes staged directly
     * on it stay pending until some apply runs, including the one inside a later put or remove.
     */
    private final SharedPreferences.Editor editor;
    private final SharedPreferences preferences;

    public AppPreferences(Context context, String preferencesName) {
        // The same name opens the same file, so separate instances built with one name read and
        // write the same data.
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public SharedPreferences.Editor getEditor() {
        return editor;
    }

    public boolean contains(@NonNull String key) {
        return preferences.contains(key);
    }

    public boolean getBoolean(@NonNull String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(@NonNull String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public String getString(@NonNull String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void put(@NonNull String key, boolean value) {
        editor.putBoolean(key, value);
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // getBoolean right after this returns the new value.
        editor.apply();
    }

    public void put(@NonNull String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    public void put(@NonNull String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    public void remove(@NonNull String key) {
        editor.remove(key);
        editor.apply();
    }
}
