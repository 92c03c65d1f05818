/*
 * Concatenates prefix, part1, the method's string form, part2 and suffix in that order; any null
 * value appears as "null".
 */
package com.dorderio.app;

import com.dorderio.app.network.MethodType;

public final class MethodTypeConcatUtils {
    public static String concatWithMethodType(String prefix, String part1, MethodType method, String part2, Object suffix) {
        return prefix + part1 + method + part2 + suffix;
    }
}
