package com.oblavan.android_util;

import android.content.Context;
import android.util.TypedValue;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * General helpers for arrays, strings, numbers and sizes.
 */
public class Util {

    /**
     * True when value equals one of the items. Compared with equals, so case matters for strings.
     * A null array gives false.
     */
    public static <T> boolean arrayContains(T[] array, T value) {
        if (array == null) {
            return false;
        }
        for (T item : array) {
            if (item == null ? value == null : item.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts density-independent pixels to pixels of this device's screen, for example 200 dp
     * on a 2.0 density screen gives 400.
     */
    public static int dpToPix(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Joins the arrays into one, in the order given. Null arrays are skipped.
     */
    public static String[] concatArrays(String[]... arrays) {
        int length = 0;
        for (String[] array : arrays) {
            if (array != null) {
                length += array.length;
            }
        }
        String[] result = new String[length];
        int pos = 0;
        for (String[] array : arrays) {
            if (array != null) {
                System.arraycopy(array, 0, result, pos, array.length);
                pos += array.length;
            }
        }
        return result;
    }

    /**
     * Items joined by single spaces, so a command line reads as it would be typed.
     */
    public static String arrayToString(String[] array) {
        if (array == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * Like String.substring, but gives null instead of throwing when str is null or the range does
     * not fit, for example an end of -1 from a failed indexOf.
     */
    public static String subStringCatch(String str, int beginIndex, int endIndex) {
        if (str == null) {
            return null;
        }
        try {
            return str.substring(beginIndex, endIndex);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Parses a decimal int, or gives defaultValue for null or text that is not a number.
     * Surrounding spaces are ignored.
     */
    public static int parseIntWithDefault(String str, int defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Milliseconds since the epoch as a short date and time in the device's locale.
     */
    public static String longDateToString(long date) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                Locale.getDefault());
        return dateFormat.format(new Date(date));
    }

    /**
     * A byte count with one decimal in the largest fitting unit. With si the unit is 1000 (kB, MB,
     * GB), otherwise 1024 (KiB, MiB, GiB). For example 1536 gives "1.5 KiB", or "1.5 kB" with si.
     * Counts below one unit are shown as bytes: "512 B".
     */
    public static String bytesToString(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        String prefixes = si ? "kMGTPE" : "KMGTPE";
        int exp = 0;
        double value = bytes;
        // Compared after rounding to one decimal, so 999999 gives "1.0 MB", not "1000.0 kB".
        while (Math.round(value * 10) >= unit * 10L && exp < prefixes.length()) {
            value /= unit;
            exp++;
        }
        return String.format(Locale.getDefault(), "%.1f %c%sB",
                value, prefixes.charAt(exp - 1), si ? "" : "i");
    }
}
