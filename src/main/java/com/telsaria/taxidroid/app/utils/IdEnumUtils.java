/*
 * Finds the constant of an IdEnum enum whose getId equals the given id by scanning every constant
 * in declaration order.
 */
package com.telsaria.taxidroid.app.utils;

import com.telsaria.taxidroid.entity.enums.IdEnum;

public class IdEnumUtils {
    public static <T extends IdEnum> T getById(Class<T> clazz, int id) {
        for (T val : clazz.getEnumConstants()) {
            if (id == val.getId()) {
                return val;
            }
        }
        // No match throws instead of returning null.
        throw new RuntimeException("Can't get enum. Class: " + clazz.getCanonicalName() + ", id=" + id);
    }
}
