package com.belnozo.util;

import android.util.Log;

import com.belnozo.scan2deploy.common.Constants;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

// string utilities
public final class StringUtils
{
    // internal constants
    private static final String TAG = "Scan2Deploy";

    // internal members
    private static final char[] HEXES = "0123456789abcdef".toCharArray();

    // converts a string from camel case to uppercase constant
    public static String toConstant(String value)
    {
        StringBuilder buffer = new StringBuilder();

        boolean previousUppercase = false;

        char[] characters = value.toCharArray();

        for (char character : characters)
        {
            boolean uppercase = Character.isUpperCase(character);

            // An underscore goes in only where a lowercase-to-uppercase change occurs, and never
            // before the first character, so a run of capitals stays joined: "myURLValue" becomes
            // "MY_URLVALUE".
            if (!previousUppercase && uppercase)
            {
                if (buffer.length() > 0)
                {
                    buffer.append("_");
                }
            }

            buffer.append(Character.toUpperCase(character));

            previousUppercase = uppercase;
        }

        return buffer.toString();
    }


    // converts a byte array to command string
    public static String toString(byte[] bytes)
    {
        if (bytes == null)
        {
            return "null";
        }

        if (bytes.length == 0)
        {
            return "";
        }

        StringBuilder buffer = new StringBuilder();

        for (byte value : bytes)
        {
            // Masking maps signed bytes to 0..255 so negative values never reach the checks.
            // Letters and digits are copied as characters, and any other byte becomes a two-digit
            // lowercase hex tag, for example 0x0A becomes "<0a>".
            int code = value & 0xFF;

            if (Character.isLetterOrDigit(code))
            {
                buffer.appendCodePoint(code);
            } else
            {
                buffer.append('<');
                buffer.append(HEXES[(code >> 4) & 0xF]);
                buffer.append(HEXES[code & 0xF]);
                buffer.append('>');
            }
        }

        return buffer.toString();
    }

    // converts an array to a string
    public static <T> String toString(T[] values)
    {
        if (values == null)
        {
            return "null";
        }

        if (values.length == 0)
        {
            return "";
        }

        StringBuilder buffer = new StringBuilder();

        buffer.append("[");

        for (T value : values)
        {
            // The buffer already holds "[", so a length above 1 means an item was written; commas
            // therefore fall only between items, and {"a","b"} gives "[a,b]". An empty array
            // returns "" rather than "[]".
            if (buffer.length() > 1)
            {
                buffer.append(",");
            }

            buffer.append(value);
        }

        buffer.append("]");

        return buffer.toString();
    }

    // converts a map to a string
    public static <T> String toString(Map<T, T> values)
    {
        if (values == null)
        {
            return "null";
        }

        if (values.isEmpty())
        {
            return "";
        }

        StringBuilder buffer = new StringBuilder();

        buffer.append("{");

        for (Map.Entry<T, T> value : values.entrySet())
        {
            // Separators follow the same length test as the array version. Keys and values are
            // dereferenced for toString, so a null key or value throws NullPointerException.
            if (buffer.length() > 1)
            {
                buffer.append(",");
            }

            buffer.append(value.getKey().toString());
            buffer.append(":");
            buffer.append(value.getValue().toString());
        }

        buffer.append("}");

        return buffer.toString();
    }

    // builds a basic URI string
    public static String toUri(String scheme, String host, int port, String path)
    {
        StringBuilder buffer = new StringBuilder();

        buffer.append(scheme);
        buffer.append("://");

        buffer.append(host);
        buffer.append(":");
        buffer.append(port);

        if (!path.startsWith("/"))
        {
            buffer.append("/");
            Log.w(TAG, "fixed URI path, missing starting slash");
        }

        buffer.append(path);

        return buffer.toString();
    }


    // decodes given string in UTF-8 format
    public static String decode(String value)
    {
        return decode(value, "UTF-8");
    }

    // decodes given string
    public static String decode(String value, String encoding)
    {
        try
        {
            // The decoder turns "+" into a space and %XX escapes into bytes in the given encoding.
            // A malformed escape or an unknown encoding makes it throw, and the input is then
            // returned unchanged.
            return URLDecoder.decode(value, encoding);
        }
        catch (Exception e)
        {
            Log.w(TAG, "can't decode string", e);
            return value;
        }
    }

    // formats a KiB/MiB value
    public static String formatBytes(int value)
    {
        float result = value;
        String suffix = "B";

        // For example, 1536 is at least 1024, so it becomes 1.5 and prints as "1.5KiB". Values
        // below 1024 print as, say, "512.0B". The decimal separator follows the default locale.
        if (result >= 1024 * 1024)
        {
            result /= 1024 * 1024;
            suffix = "MiB";
        }
        else if (result >= 1024)
        {
            result /= 1024;
            suffix = "KiB";
        }

        return String.format(Locale.getDefault(), "%.1f%s", result, suffix);
    }

    // formats time in [hhmmss] format
    public static String formatTicks(long value, int limit)
    {
        final long HOURS = 60 * 60 * 1000;
        final long MINUTES = 60 * 1000;
        final long SECONDS = 1000;
        final long MILLIS = 1;

        long[] values = {HOURS, MINUTES, SECONDS, MILLIS};

        String[] suffixes = {"h", "m", "s", "ms"};

        StringBuilder buffer = new StringBuilder();

        // limit counts the units actually printed, and zero-valued units are skipped. For 3723000
        // ms with limit 2: 1h, then 2m, and the loop stops, giving "1h2m". A value of 0 gives "",
        // and a negative limit prints every unit.
        for (int index = 0; index < values.length && limit != 0; ++index)
        {
            long current = values[index];

            if (value >= current)
            {
                buffer.append(value / current);
                buffer.append(suffixes[index]);
                value %= current;
                --limit;
            }
        }

        return buffer.toString();
    }

    // formats a transfer rate in B/KiB/MiB per second
    public static String formatRate(int size, long ticks)
    {
        // ticks are milliseconds turned into seconds; 2048 bytes over 500 ms is 4096 B/s, which
        // prints as "4.0KiB/s".
        float value = (float)size / ((float) ticks / 1000.0F);
        String suffix = "B";

        if (value >= 1024 * 1024)
        {
            value /= 1024 * 1024;
            suffix = "MiB";
        }
        else if (value >= 1024)
        {
            value /= 1024;
            suffix = "KiB";
        }

        return String.format(Locale.getDefault(), "%.1f%s/s", value, suffix);
    }

    // removes BCR trailer and header
    public static String sanitize(String barcode)
    {
        barcode = barcode.trim();

        // Either a header at the start or a trailer at the end triggers removal of every
        // occurrence of both, plus all newlines, including any inside the data. Without either,
        // the text is only trimmed.
        if (barcode.startsWith(Constants.getDataHeader()) || barcode.endsWith(Constants.getDataTrailer()))
        {
            barcode = barcode.replace(Constants.getDataHeader(), "");
            barcode = barcode.replace("\n", "");
            barcode = barcode.replace(Constants.getDataTrailer(), "");
        }

        return barcode;
    }
}
