/*
 * Builds Bundles and Intents from script-style text arguments. parse reads "type:name=value"
 * entries, and its JSONArray form turns each element into a string and reuses the same parser.
 * parseIntentCommand reads am-style flags to set the action, component, data and typed extras.
 * parse skips entries that don't match the pattern or name an unknown type, but a bad number
 * throws.
 */
package com.belnozo.util;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class BundleUtils {

    // type:name=value
    private static final String EXTRA_REGEX = "^([^:]+):([^=]+)=(.+)$";

    /**
     * The type runs up to the first colon and the name up to the first '='. The value takes the
     * rest and must not be empty. For "integer:retries=3" the groups are "integer", "retries" and
     * "3".
     */
    private static final Pattern EXTRA_PATTERN = Pattern.compile(EXTRA_REGEX);

    /**
     * A null array gives an empty Bundle. Type names match case-insensitively, and a later entry
     * with the same name replaces an earlier one.
     */
    public static Bundle parse(String[] extras) {
        if (extras == null) {
            return new Bundle();
        }
        Bundle bundle = new Bundle();
        for (String extra : extras) {
            Matcher matcher = EXTRA_PATTERN.matcher(extra);
            if (matcher.matches()) {
                String type = matcher.group(1);
                String name = matcher.group(2);
                String value = matcher.group(3);

                if (type.equalsIgnoreCase("string")) {
                    bundle.putString(name, value);
                } else if (type.equalsIgnoreCase("boolean")) {
                    // parseBoolean returns true only for "true" in any case, so any other value
                    // stores false rather than being skipped.
                    bundle.putBoolean(name, Boolean.parseBoolean(value));
                } else if (type.equalsIgnoreCase("integer")) {
                    bundle.putInt(name, Integer.parseInt(value));
                } else if (type.equalsIgnoreCase("float")) {
                    bundle.putFloat(name, Float.parseFloat(value));
                } else if (type.equalsIgnoreCase("double")) {
                    bundle.putDouble(name, Double.parseDouble(value));
                }

            }

        }

        return bundle;

    }

    /**
     * Each element goes through optString, so numbers and booleans become their text. Such an
     * element is kept only if that text still has the "type:name=value" form.
     */
    public static Bundle parse(JSONArray args) {

        if (args == null) {
            return new Bundle();
        }

        String[] array = new String[args.length()];

        for (int i = 0; i < args.length(); i++) {
            array[i] = args.optString(i);
        }

        return parse(array);

    }

    /**
     * Each flag consumes the following token or tokens with i++, so a flag at the end of args
     * throws ArrayIndexOutOfBoundsException. Tokens that are not recognised flags are ignored.
     */
    public static Intent parseIntentCommand(String[] args) {
        List<Pair<String, String>> strPairs = new ArrayList<>();

        List<Pair<String, Float>> floatPairs = new ArrayList<>();

        List<Pair<String, Integer>> integerPairs = new ArrayList<>();

        List<Pair<String, Long>> longPairs = new ArrayList<>();

        List<Pair<String, Boolean>> boolPairs = new ArrayList<>();

        String action = null, pkg = null, component = null, data = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-a":
                    i++;
                    action = args[i];
                    break;
                case "-n":
                    i++;
                    String[] tmp_tab = args[i].split("/");
                    pkg = tmp_tab[0];
                    // A class name that starts with a dot is prefixed with the package: "-n
                    // pkg.app/.Main" gives component "pkg.app.Main". A value without a slash
                    // throws.
                    component = ((tmp_tab[1].charAt(0) == '.') ? pkg : "") + tmp_tab[1];
                    break;
                case "-d":
                    i++;
                    data = args[i];
                    break;
                case "--ef":
                    floatPairs.add(new Pair<>(args[++i], Float.valueOf(args[++i])));
                    break;
                case "-e":
                case "--es":
                    strPairs.add(new Pair<>(args[++i], args[++i]));
                    break;
                case "--ei":
                    integerPairs.add(new Pair<>(args[++i], Integer.valueOf(args[++i])));
                    break;
                case "--el":
                    longPairs.add(new Pair<>(args[++i], Long.valueOf(args[++i])));
                    break;
               case "--ez":
                    boolPairs.add(new Pair<>(args[++i], Boolean.valueOf(args[++i])));
                    break;
            }
        }

        // Extras are written grouped by type in a fixed order, so a name used with two types keeps
        // the later group's value. For example, "--es k a --ez k true" leaves k as boolean true.
        Intent intent = new Intent();
        if (action != null) intent.setAction(action);
        if (pkg != null && component != null) intent.setComponent(new ComponentName(pkg, component));
        if (data != null) intent.setData(Uri.parse(data));
        for (Pair<String, String> pair: strPairs) intent.putExtra(pair.first, pair.second);
        for (Pair<String, Float> pair: floatPairs) intent.putExtra(pair.first, pair.second);
        for (Pair<String, Integer> pair: integerPairs) intent.putExtra(pair.first, pair.second);
        for (Pair<String, Long> pair: longPairs) intent.putExtra(pair.first, pair.second);
        for (Pair<String, Boolean> pair: boolPairs) intent.putExtra(pair.first, pair.second);
        return intent;
    }

}
