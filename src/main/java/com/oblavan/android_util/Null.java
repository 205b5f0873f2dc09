package com.oblavan.android_util;

/**
 * Null checks that hand back a default.
 */
public class Null {

    /**
     * Returns value, or defaultValue when value is null. An empty string or array is not null, so
     * it is returned as it is.
     */
    public static <T> T replace(T value, T defaultValue) {
        return (value != null) ? value : defaultValue;
    }
}
