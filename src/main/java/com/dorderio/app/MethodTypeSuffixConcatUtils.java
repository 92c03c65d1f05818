/*
 * Concatenates prefix, middle and suffix, then appends the method's string form last; any null
 * value appears as "null".
 */
package com.dorderio.app;

import com.dorderio.app.network.MethodType;

public final class MethodTypeSuffixConcatUtils {
    public static String concatWithMethodTypeSuffix(String prefix, String middle, String suffix, MethodType method) {
        return prefix + middle + suffix + method;
    }
}
