/*
 * Reads and writes single-value attribute files under sysfs, with path constants for a
 * touch-screen controller, the battery power supply and several LEDs, plus the entry names used
 * under them. Each accessor joins a directory with an entry name and opens that file fresh. It
 * then either reads the first line and parses it as the type of the default, or writes the string
 * form of the value. I/O errors are logged and swallowed, so reads fall back to the default and
 * writes have no effect.
 */
package com.belnozo.util.system;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public final class SysFs {

    public static final File TOUCH_SCREEN = new File("/sys/bus/i2c/drivers/atmel_mxt_ts/5-004a");
    public static final String TOUCH_SCREEN_DISABLED = "disabled";
    public static final File BATTERY = new File("/sys/class/power_supply/coproc_battery");
    public static final String BATTERY_VOLTAGE = "voltage_now";
    public static final String BATTERY_TEMPERATURE = "temp";
    public static final String BATTERY_CAPACITY = "capacity";
    public static final File LED_LEFT = new File("sys/class/leds/led_1");
    public static final File LED_RIGHT = new File("sys/class/leds/led_2");
    public static final File LED_LEFT_AND_RIGHT = new File("sys/class/leds/led_1_2");
    public static final File LED_BOTTOM = new File("sys/class/leds/led_bottom");
    /**
     * Good-read feedback uses the same device directory as the bottom LED.
     */
    public static final File LED_GOOD_READ = SysFs.LED_BOTTOM;
    public static final File LED_GREEN_SPOT = new File("sys/class/leds/led_greenspot");
    public static final String LED_BLINK = "blink";
    public static final String LED_DELAY_ON = "delay_on";
    public static final String LED_DELAY_OFF = "delay_off";
    public static final String LED_BRIGHTNESS = "brightness";
    public static final int LED_BRIGHTNESS_MIN = 0;
    public static final int LED_BRIGHTNESS_MAX = 100;
    public static final String LED_NUMBER_OF_CYCLES = "num_cycles";

    public static String get (File path, String entry, String defValue) {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(path, entry)))) {
            // Only the first line is returned; an empty file yields null rather than the default.
            return reader.readLine();
        } catch (IOException exception) {
            Log.e("Scan2Deploy", "i/o exception", exception);
        }
        return defValue;
    }

    public static int get (File path, String entry, int defValue) {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(path, entry)))) {
            // Only IOException is caught. Text that is not a decimal integer, or null from an
            // empty file, makes parseInt throw NumberFormatException to the caller instead of
            // returning the default.
            return Integer.parseInt(reader.readLine());
        } catch (IOException exception) {
            Log.e("Scan2Deploy", "i/o exception", exception);
        }
        return defValue;
    }

    public static boolean get (File path, String entry, boolean defValue) {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(path, entry)))) {
            // parseBoolean never throws. Anything other than a case-insensitive "true", including
            // null from an empty file, reads as false, not as the default.
            return Boolean.parseBoolean(reader.readLine());
        } catch (IOException exception) {
            Log.e("Scan2Deploy", "i/o exception", exception);
        }
        return defValue;
    }

    public static float get (File path, String entry, float defValue) {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(path, entry)))) {
            // A malformed line makes parseFloat throw past this catch, and the same holds for
            // parseDouble below.
            return Float.parseFloat(reader.readLine());
        } catch (IOException exception) {
            Log.e("Scan2Deploy", "i/o exception", exception);
        }
        return defValue;
    }

    public static double get (File path, String entry, double defValue) {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(path, entry)))) {
            return Double.parseDouble(reader.readLine());
        } catch (IOException exception) {
            Log.e("Scan2Deploy", "i/o exception", exception);
        }
        return defValue;
    }

    /**
     * Accepts any type and writes String.valueOf of it, e.g. an int 50 becomes the text "50".
     * FileWriter truncates the entry before writing.
     */
    public static <T> void set (File path, String entry, T value) {
        try (FileWriter writer = new FileWriter(new File(path, entry))) {
            writer.write(String.valueOf(value));
        } catch (IOException exception) {
            Log.e("Scan2Deploy", "i/o exception", exception);
        }
    }
}
