/*
 * Reads typed settings from a barcode's JSON and falls back on defaults declared in a JSON schema
 * bundled in the app's assets. loadSchema takes the barcode's "$schema" string, picks the asset
 * under schemas whose bare name appears in it (otherwise schema-main.json), and parses that file
 * into static state. loadJson stores the barcode object. The getOpt methods look a key up under a
 * category, take the schema default found by findContainingObject, and return the barcode's value
 * when present. All state is static and shared, so both loads must run before any getter.
 */
package com.belnozo.scan2deploy.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHandler {
    /**
     * Set by loadSchema from the barcode's "$schema" field. If it is still null when the search
     * below runs, contains throws, the exception is caught, and the default schema is chosen.
     */
    public static String completeSchemaVersionURL;

    public static final String defaultSchema = "schema-main.json";
    public static boolean defaultFlag = true;
    /**
     * Set when the chosen schema asset cannot be opened or parsed. Each load resets it first.
     */
    public static boolean schemaFail = false;

    private static JSONObject barcodeJson;
    private static JSONObject schemaObj;
    private static String schemaVersion;

    public static JSONObject getSchema() { return schemaObj; }

    public static String getVersion() { return schemaVersion; }

    public static void setVersion(String schema) {
        schemaVersion = "schemas/" + schema;
        Log.d("Scan2Deploy", "Chosen schema: " + schemaVersion);
    }

    public static void getSchemaVersionFromBarcode(Context context) {
        schemaFail = false;

        AssetManager assetManager = context.getAssets();

        try {
            String[] files = assetManager.list("schemas");
            Log.d("Scan2Deploy", "schemas " + Arrays.toString(files));
            // Files are tested in listing order with a substring match, so the first bare name
            // found anywhere in the URL wins, even when a longer name later in the list also
            // matches.
            for (String file : files) {
                String version = file.replace(".json", "");
                if (completeSchemaVersionURL.contains(version)) {
                    setVersion(file);
                    return;
                }
            }
        } catch (Exception e) {
            Log.d("Scan2Deploy", "JsonHandler exception thrown while searching for schema assets", e);
        }

        // Reached when no file matches or the listing throws, so a schema version is always set.
        setVersion(defaultSchema);
    }

    public static void loadSchema(Context context, JSONObject json) {
        schemaFail = false;

        // optString gives "" for a missing key, and "" contains no non-empty name, so a barcode
        // without "$schema" gets the default schema.
        completeSchemaVersionURL = json.optString("$schema");
        getSchemaVersionFromBarcode(context);

        AssetManager assetManager = context.getAssets();

        try {
            //Read in the assets as a stream
            InputStream input = assetManager.open(getVersion());
            int size = input.available();
            byte[] buffer = new byte[size];
            input.read(buffer);
            input.close();
            //Parse the stream into a string
            schemaObj = new JSONObject(new String(buffer));
        } catch (Exception e) {
            Log.d("Scan2Deploy", "loadSchema()", e);
            // schemaObj keeps its previous value, which is null on a first failed load. Every
            // getter then throws inside its own try and returns its fallback.
            schemaFail = true;
        }
    }

    public static void loadJson(JSONObject json) {
        barcodeJson = json;
    }

    /**
     * The result comes from the barcode value first, then the schema "default", then def. For
     * example, with a schema default of "x" and the key absent from the barcode's category, the
     * result is "x". If the category is missing from the schema, getJSONObject throws and the
     * original def is returned, even when the barcode holds a value.
     */
    public static String getOptString(String category, String key, String def) {
        try {
            JSONObject categoryObj = schemaObj.getJSONObject("properties").getJSONObject(category);
            JSONObject defStore = findContainingObject(categoryObj, key);
            if (defStore != null) {
                def = defStore.getJSONObject(key).optString("default", def);
            }
            if (barcodeJson.has(category))
                return barcodeJson.getJSONObject(category).optString(key, def);
        } catch (Exception e) {
            Log.d("Scan2Deploy", "JsonHandler getOptString( ) ", e);
        }
        return def;
    }

    public static String getOptString(String category, String key) {
        return getOptString(category, key, "");
    }

    /**
     * Unlike the scalar getters, this reads the key straight from the category's own "properties"
     * without following $ref or allOf. When the barcode lacks the category, it returns an empty
     * array rather than the schema default.
     */
    public static JSONArray getOptStringArray(String category, String key) {
        try {
            JSONObject propNode = schemaObj.getJSONObject("properties")
                    .getJSONObject(category)
                    .getJSONObject("properties");
            JSONArray defaultValue = propNode.getJSONObject(key).optJSONArray("default");

            if (defaultValue == null)
                defaultValue = new JSONArray();

            if (barcodeJson.has(category)) {
                JSONArray returnValue = barcodeJson.getJSONObject(category).optJSONArray(key);
                if (returnValue != null)
                    return returnValue;
                return defaultValue;
            }
        } catch (Exception e) {
            Log.d("Scan2Deploy", "JsonHandler getOptStringArray() ", e);
        }
        return new JSONArray();
    }

    /**
     * Falls back to false when neither the schema nor the barcode supplies a value. optBoolean
     * also accepts the strings "true" and "false", ignoring case.
     */
    public static boolean getOptBool(String category, String key) {
        boolean def = false;

        try {
            JSONObject categoryObj = schemaObj.getJSONObject("properties").getJSONObject(category);
            JSONObject defStore = findContainingObject(categoryObj, key);
            if (defStore != null) {
                def = defStore.getJSONObject(key).optBoolean("default", def);
            }
            if (barcodeJson.has(category)) {
                return barcodeJson.getJSONObject(category).optBoolean(key, def);
            }
        } catch (Exception e) {
            Log.d("Scan2Deploy", "JsonHandler getOptBool() ", e);
        }
        return def;
    }

    /**
     * optInt also accepts numbers held as strings and truncates fractions, so 3.9 or "3.9" gives
     * 3.
     */
    public static int getOptInt(String category, String key) {
        int def = 0;

        try {
            JSONObject categoryObj = schemaObj.getJSONObject("properties").getJSONObject(category);
            JSONObject defStore = findContainingObject(categoryObj, key);
            if (defStore != null) {
                def = defStore.getJSONObject(key).optInt("default", def);
            }
            if (barcodeJson.has(category)) {
                return barcodeJson.getJSONObject(category).optInt(key, def);
            }
        } catch (Exception e) {
            Log.d("Scan2Deploy", "JsonHandler getOptInt()", e);
        }
        return def;
    }

    /**
     * Returns the schema's allowed "enum" values for the key, never the barcode's value. It
     * returns an empty list when the key is not found or has no enum.
     */
    public static List<String> getOptEnumList(String category, String key) {
        try {
            List<String> list = new ArrayList<>();
            JSONObject categoryObj = schemaObj.getJSONObject("properties").getJSONObject(category);
            JSONObject keyObj = findContainingObject(categoryObj, key);
            if (keyObj != null) {
                JSONArray values = keyObj.getJSONObject(key).getJSONArray("enum");

                for (int i = 0; i < values.length(); i++) {
                    list.add(values.getString(i));
                }
                Log.d("Scan2Deploy", "getOptEnumList list: " + list.toString());
                return list;
            }
        } catch (Exception e) {
            Log.d("Scan2Deploy", "getOptEnumList threw an exception ", e);
        }
        return new ArrayList<>();
    }

    /**
     * Enum.valueOf needs an exact, case-sensitive constant name. An unset key, which yields "", or
     * an unknown name returns null, so callers must handle null.
     */
    public static <E extends Enum<E>> E getEnumValue(String category, String key, Class<E> enumClass) {
        String value = getOptString(category, key);
        try {
            return Enum.valueOf(enumClass, value);
        } catch (Exception exception) {
            Log.w("Scan2Deploy", "exception", exception);
            return null;
        }
    }

    /**
     * findContainingObject will find the JSONObject that contains the desired JSON property. This is
     * helpful as the schema is not flat. Nested objects, "allOfs", and $refs have to be taken into
     * consideration.
     *
     * @param parentNode schema node to search
     * @param key        property name to look for
     * @return JSONObject
     */
    private static JSONObject findContainingObject(JSONObject parentNode, String key) {
        JSONObject containingObject = null;

        try {
            // Returns the "properties" object itself, not the key's node. A node that has
            // "properties" is never searched through $ref or allOf, even when the key is absent
            // there.
            if (parentNode.has("properties")) {
                //try to find it in the overall object properties
                JSONObject properties = parentNode.getJSONObject("properties");
                if (properties.has(key)) {
                    containingObject = properties;
                }
            } else {
                if (parentNode.has("$ref")) {
                    // A reference such as "#/definitions/net" splits into "#", "definitions" and
                    // "net". The "#" is skipped and the rest is walked from the schema root to
                    // schemaObj.definitions.net. An unknown segment throws, and the search returns
                    // null.
                    String[] refs = parentNode.optString("$ref").split("/");
                    JSONObject objRef = schemaObj;
                    for (String ref : refs) {
                        if (ref.equals("#")) continue;
                        objRef = objRef.getJSONObject(ref);
                    }
                    containingObject = findContainingObject(objRef, key);
                } else if (parentNode.has("allOf")) {
                    JSONArray allOfArray = parentNode.getJSONArray("allOf");
                    // allOf entries are searched in order, and the first one that contains the key
                    // wins.
                    for (int i = 0; i < allOfArray.length(); i++) {
                        containingObject = findContainingObject(allOfArray.getJSONObject(i), key);
                        if (containingObject != null) break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure yields null, which callers treat as having no schema default.
            Log.d("Scan2Deploy", "JsonHandler findContainingObject() ", e);
        }

        return containingObject;
    }
}
