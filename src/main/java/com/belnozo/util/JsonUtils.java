/*
 * Small JSONObject helpers: a deep copy made by a text round trip, a setter that takes a
 * slash-separated path, and checks for non-empty child objects or arrays.
 */
package com.belnozo.util;

import android.util.Log;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    /**
     * Returns null if the text cannot be parsed back.
     */
    public static JSONObject clone(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            Log.w("Scan2Deploy", "json exception", e);
        }
        return null;
    }

    /**
     * Only walks objects that already exist: for "a/b/c", a and b must already hold objects, or it
     * returns false without creating them. A null value removes c.
     */
    public static boolean put(JSONObject json, String field, Object value) {
        String[] fields = field.split("/");
        for (int i = 0; i < (fields.length - 1); i++) {
            json = json.optJSONObject(fields[i]);
            if (json == null)
                return false;
        }
        try {
            json.put(fields[fields.length-1], value);
            return true;
        } catch (JSONException e) {
            Log.w("Scan2Deploy", "json exception", e);
        }
        return false;

    }

    /**
     * Returns false when the field is missing, holds another type, or is empty; the array check
     * below follows the same rule.
     */
    public static boolean objExistsAndHasContent(JSONObject json, String name) {
        JSONObject ret = json.optJSONObject(name);
        return !Objects.isNull(ret) && (ret.length() != 0);
    }

    public static boolean arrayExistsAndHasContent(JSONObject json, String name) {
        JSONArray ret = json.optJSONArray(name);
        return !Objects.isNull(ret) && (ret.length() != 0);
    }
}
