/*
 * Persists self-update progress flags and the saved barcode JSON in the SELF_UPDATE preferences
 * file, after migrating them once from an older file. Boolean setters store true and delete the
 * key for false, and the string setter deletes the key for null. An absent key therefore reads as
 * false or null, and clearAll just removes every key. The constructor copies the old values across
 * when the old file holds saved QR data and the new file does not, removing them from the old file
 * as it goes.
 */
package com.belnozo.scan2deploy.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class SelfUpdateAppData {
    private static final String IS_ENTERPRISE = "is_enterprise";
    private static final String POST_PROCESS_JSON = "post_process_json";
    private static final String PREFERENCES_NAME_OLD = "APP_DATA";
    private static final String SAVED_QR_DATA = "saved_qr_data";
    private static final String SELF_UPDATE_COMPLETE_KEY = "self_update_complete";
    private static final String SELF_UPDATE_IN_PROGRESS_KEY = "self_update_in_progress";
    private static final String START_SERVICE = "start_service";

    private final AppPreferences _preferences;

    public SelfUpdateAppData(Context context) {
        //check if old preferences are present, copy if they previous exist
        _preferences = new AppPreferences(context, AppPreferences.File.SELF_UPDATE);
        SharedPreferences oldPref = context.getSharedPreferences(PREFERENCES_NAME_OLD, Context.MODE_PRIVATE);

        // Once copied, the saved QR data exists in the new file, so later constructions skip this
        // migration.
        if (oldPref.contains(SAVED_QR_DATA) && !_preferences.contains(SAVED_QR_DATA)) {
            Log.d("Scan2Deploy", "Copying preferences");
            copyToNew(oldPref);
        }
    }

    public boolean getSelfUpdateInProgress() {
        return _preferences.getBoolean(SELF_UPDATE_IN_PROGRESS_KEY, false);
    }

    public boolean getSelfUpdateComplete() {
        return _preferences.getBoolean(SELF_UPDATE_COMPLETE_KEY, false);
    }

    public String getSavedQrData() {
        return _preferences.getString(SAVED_QR_DATA, null);
    }

    public boolean getStartService() {
        return _preferences.getBoolean(START_SERVICE, false);
    }

    public boolean getIsEnterprise() { return _preferences.getBoolean(IS_ENTERPRISE, false); }

    public boolean getPostProcessJson() {
        return _preferences.getBoolean(POST_PROCESS_JSON, false);
    }

    public void setSelfUpdateInProgress(boolean value) {
        setOrRemoveValue(SELF_UPDATE_IN_PROGRESS_KEY, value);
    }

    public void setSelfUpdateComplete(boolean value) {
        setOrRemoveValue(SELF_UPDATE_COMPLETE_KEY, value);
    }

    public void setSavedQrData(String jsonData) {
        setOrRemoveValue(SAVED_QR_DATA, jsonData);
    }

    public void setStartService(boolean value) {
        setOrRemoveValue(START_SERVICE, value);
    }

    public void setIsEnterprise(boolean value) {
        setOrRemoveValue(IS_ENTERPRISE, value);
    }

    public void setPostProcessJson(boolean value) {
        setOrRemoveValue(POST_PROCESS_JSON, value);
    }

    /**
     * Removing the key instead of storing false keeps the file limited to flags that are set.
     * Reads default to false, so both give the same answer.
     */
    private void setOrRemoveValue(String key, boolean value) {
        if (value) {
            _preferences.put(key, true);
        } else {
            _preferences.remove(key);
        }
    }

    private void setOrRemoveValue(String key, String value) {
        if (value != null) {
            _preferences.put(key, value);
        } else {
            _preferences.remove(key);
        }
    }

    /**
     * Each setter applies its own change, so this issues six separate applies.
     */
    public void clearAll() {
        setSavedQrData(null);
        setSelfUpdateInProgress(false);
        setSelfUpdateComplete(false);
        setStartService(false);
        setIsEnterprise(false);
        setPostProcessJson(false);
    }

    /**
     * Values pass through the public setters, so false flags and null data are dropped rather than
     * copied. Each key, including unknown ones that are only logged, is removed from the old file,
     * and those removals are applied once at the end. The casts expect each key to hold the same
     * type as in the new file; any other type throws ClassCastException out of the constructor.
     */
    private void copyToNew(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> allEntries = prefs.getAll();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();

            switch (key) {
                case SAVED_QR_DATA:
                    setSavedQrData((String) value);
                    break;
                case SELF_UPDATE_IN_PROGRESS_KEY:
                    setSelfUpdateInProgress((Boolean) value);
                    editor.remove(key);
                    break;
                case SELF_UPDATE_COMPLETE_KEY:
                    setSelfUpdateComplete((Boolean) value);
                    break;
                case START_SERVICE:
                    setStartService((Boolean) value);
                    break;
                case IS_ENTERPRISE:
                    setIsEnterprise((Boolean) value);
                    break;
                case POST_PROCESS_JSON:
                    setPostProcessJson((Boolean) value);
                    break;
                default:
                    Log.d("Scan2Deploy", "Invalid preference key");
                    break;
            }
            editor.remove(key);
        }

        editor.apply();
    }
}
