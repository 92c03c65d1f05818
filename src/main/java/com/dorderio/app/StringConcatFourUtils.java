/*
 * Joins four strings in order; a null argument appears as "null".
 */
package com.dorderio.app;

public final class StringConcatFourUtils {
    public static String concatFour(String s1, String s2, String s3, String s4) {
        return s1 + s2 + s3 + s4;
    }
}
