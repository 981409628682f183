/*
 * Null-tolerant number helpers that parse decimal text without throwing and treat a missing
 * Integer like zero.
 */
package com.telsaria.taxidroid.app.utils;

import java.math.BigDecimal;

public final class NumberUtils {
    private NumberUtils() {
    }

    public static BigDecimal parseBigDecimal(String input) {
        BigDecimal result = null;
        if (!StringUtils.isBlank(input)) {
            try {
                // Unparseable text such as "12a" leaves result null instead of throwing, just as
                // blank or null input does.
                result = new BigDecimal(input);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    public static boolean isNullOrZero(Integer integer) {
        return integer == null || integer == 0;
    }
}
