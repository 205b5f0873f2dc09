package com.oblavan.android_util;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * True when sub occurs anywhere in str, ignoring case. An empty sub is found in every string.
     * A null argument gives false.
     */
    public static boolean containsIgnoreCase(String str, String sub) {
        if (str == null || sub == null) {
            return false;
        }
        // regionMatches compares char by char, so no lower-cased copy of either string is made.
        int last = str.length() - sub.length();
        for (int i = 0; i <= last; i++) {
            if (str.regionMatches(true, i, sub, 0, sub.length())) {
                return true;
            }
        }
        return false;
    }
}
