/*
 * Null and empty are treated alike: isEmpty is true for both, and each isNotEmpty is its negation,
 * so callers need no separate null check.
 */
package com.telsaria.taxidroid.app.utils;

import java.util.Collection;

/**
 * Null-safe emptiness tests of arrays and collections.
 */
public final class ArrayUtils {

    /**
     * Static methods only; never instantiated.
     */
    private ArrayUtils() {
    }

    public static boolean isEmpty(final Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(final Object[] array) {
        return !isEmpty(array);
    }

    public static boolean isEmpty(final Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(final Collection<?> collection) {
        return !isEmpty(collection);
    }
}
