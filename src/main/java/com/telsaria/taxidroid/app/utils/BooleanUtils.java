/*
 * isTrue and isFalse compare against the Boolean constants, so a null argument makes both false
 * and isNotTrue true.
 */
package com.telsaria.taxidroid.app.utils;

/**
 * Null-safe tests of Boolean values: null is neither true nor false.
 */
public final class BooleanUtils {

    private BooleanUtils() {
    }

    public static boolean isTrue(final Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    public static boolean isNotTrue(final Boolean value) {
        return !isTrue(value);
    }

    public static boolean isFalse(final Boolean value) {
        return Boolean.FALSE.equals(value);
    }
}
