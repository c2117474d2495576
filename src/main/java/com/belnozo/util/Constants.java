/*
 * Holds the platform name and the PLATFORM_NEEDLES strings as shared constants.
 */
package com.belnozo.util;

public final class Constants {
    public static final String PLATFORM_NAME = "JoyaTA";
    public static final String[] PLATFORM_NEEDLES = {"Joya Touch A6", "Joya Touch Android", "Joya Touch", "JoyaPr"};
}
