/*
 * Converts a JSON configuration string into a Bundle and delivers it to a target app, either as
 * broadcast extras or as device-policy application restrictions. Both entry points share a
 * recursive converter: nested objects become nested Bundles, arrays become string or Bundle
 * arrays, and keys ending in "~$" plus a digit have their string value decoded first. If parsing
 * fails or the result is empty, nothing is sent or set.
 */
package com.belnozo.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belnozo.scan2deploy.DeviceOwnerReceiver;
import com.belnozo.scan2deploy.fsm.DecodeState;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigUtils {

    /**
     * Sends an explicit broadcast to the receiver named appId plus
     * ".ManagedConfigurationsUpdateReceiver2" inside appId, with every converted entry as a
     * top-level extra.
     */
    public static void applyOemSettings(String jsonStr, Context context, String appId) {
        Bundle bundle = jsonStringToBundle(jsonStr, context);
        if (bundle != null && !bundle.isEmpty()) {
            Log.d("Scan2Deploy", bundle.toString());
            //signal to apply new configurations
            Intent intent = new Intent("com.belnozo.vending.APPLICATION_RESTRICTIONS_CHANGED");
            intent.putExtras(bundle);
            intent.setComponent(new ComponentName(appId, appId + ".ManagedConfigurationsUpdateReceiver2"));
            context.sendBroadcast(intent);
        }
    }

    /**
     * Sets the restrictions as the DeviceOwnerReceiver admin component, which DevicePolicyManager
     * only allows when this app is a device or profile owner.
     */
    public static void applyAppConfigSettings(String jsonStr, Context context, String appId) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName name = new ComponentName(context, DeviceOwnerReceiver.class);
        Bundle bundle = jsonStringToBundle(jsonStr, context);
        if ((manager != null) && (bundle != null) && !bundle.isEmpty())
            manager.setApplicationRestrictions(name, appId, bundle);
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object. jsonToBundle relies on
     * this to tell nested objects from plain values.
     */
    private static Bundle jsonStringToBundle(String jsonStr, Context context) {
        try {
            JSONObject jsonobj = new JSONObject(jsonStr);
            return jsonToBundle(jsonobj, context);
        } catch (JSONException e) {
            Log.e("Scan2Deploy", e.getMessage());
        }
        return null;
    }

    private static Bundle jsonToBundle(JSONObject jsonobj, Context context) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> it = jsonobj.keys();
        Bundle tmp_bundle;
        while (it.hasNext()) {
            String key= it.next();
            Object obj = jsonobj.get(key);
            // Every value is first tried as a JSON object through its string form, so a string
            // that holds object text also becomes a nested Bundle. For any other value the parse
            // fails, an error is logged, and the type checks below run.
            tmp_bundle = jsonStringToBundle(jsonobj.getString(key), context);
            if (tmp_bundle != null) {
                bundle.putBundle(key, tmp_bundle);
            } else if (obj instanceof Boolean) {
                bundle.putBoolean(key, (Boolean)obj);
            } else if (obj instanceof String) {
                // Example: key "pin~$2" with value "abc" stores DecodeState.decodeString(context,
                // "abc", 2) under "pin". A key without the suffix keeps its name and raw value.
                Pattern p = Pattern.compile("^(.*)(~\\$)([0-9])$");
                Matcher match = p.matcher(key);
                if (match.matches()) {
                    obj = DecodeState.decodeString(context, (String) obj, Integer.parseInt(match.group(3)));
                    key = match.group(1);
                }
                bundle.putString(key, (String)obj);
            } else if (obj instanceof Integer) {
                bundle.putInt(key, (Integer)obj);
            } else if (obj instanceof Double) {
                bundle.putDouble(key, (Double)obj);
            } else if (obj instanceof Long) {
                bundle.putLong(key, (Long)obj);
            } else if (obj instanceof JSONArray) {
                //two restrictions are included in it: bundle_array and multi_select
                //we should distinguish them
                JSONArray array = (JSONArray) obj;
                // An empty array, or one whose first element is not an object, is stored as a
                // string array read with getString. Otherwise every element must be an object; if
                // one is not, getJSONObject throws and the whole conversion returns null.
                if (!(array.length() > 0) || !(array.get(0) instanceof JSONObject)) { //multi_select
                    Log.d("Scan2Deploy", key + " is multi_select restriction");
                    int arraySize = array.length();
                    String [] tmp_array = new String[arraySize];
                    for (int i = 0; i < arraySize; i++) {
                        tmp_array[i] = array.getString(i);
                    }
                    bundle.putStringArray(key, tmp_array);
                } else { //bundle_array
                    Log.d("Scan2Deploy", key + " is bundle_array restriction");
                    int arraySize = array.length();
                    Bundle[] tmpBundle = new Bundle[arraySize];
                    for (int i = 0; i < arraySize; i++) {
                        tmpBundle[i] = jsonToBundle(array.getJSONObject(i), context);
                    }
                    bundle.putParcelableArray(key, tmpBundle);
                }
            } else if (obj == null || obj == JSONObject.NULL) {
                bundle.putString(key, null);
            }
        }
        return bundle;
    }

}
