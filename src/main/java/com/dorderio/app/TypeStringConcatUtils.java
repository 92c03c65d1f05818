/*
 * Builds one string from part1, the type's toString form and part2, in that order.
 */
package com.dorderio.app;

import java.lang.reflect.Type;

public final class TypeStringConcatUtils {
    public static String concatWithType(String part1, Type type, String part2) {
        return new StringBuilder(part1).append(type).append(part2).toString();
    }
}
