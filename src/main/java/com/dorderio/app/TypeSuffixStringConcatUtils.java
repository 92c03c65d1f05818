/*
 * Builds one string from part1, the type's string form, part2 and part3, in that order.
 */
package com.dorderio.app;

import java.lang.reflect.Type;

public final class TypeSuffixStringConcatUtils {
    public static String concatWithTypeAndSuffix(String part1, Type type, String part2, String part3) {
        return new StringBuilder(part1).append(type).append(part2).append(part3).toString();
    }
}
