/*
 * Returns a new StringBuilder holding the five strings in order, left open so callers can keep
 * appending.
 */
package com.dorderio.app;

public final class StringBuilderConcatUtils {
    public static StringBuilder concatFive(String s1, String s2, String s3, String s4, String s5) {
        return new StringBuilder().append(s1).append(s2).append(s3).append(s4).append(s5);
    }
}
