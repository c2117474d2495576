/*
 * Looks up an enum constant by its exact, case-sensitive name, and returns valueDefault on any
 * failure such as an unknown or null name.
 */
package com.belnozo.util;

import android.util.Log;

public final class EnumUtils {

    public static <E extends Enum<E>> E valueOf(String value, E valueDefault) {
        try {
            return Enum.valueOf(valueDefault.getDeclaringClass(), value);
        } catch (Exception e) {
            Log.w("Scan2Deploy", "exception", e);
        }
        return valueDefault;
    }

}
