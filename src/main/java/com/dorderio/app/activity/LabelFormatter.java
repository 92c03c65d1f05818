/*
 * Joins two strings and a long, e.g. ("Page ", "#", 3) gives "Page #3".
 */
package com.dorderio.app.activity;

public final class LabelFormatter {
    public static String concat(String str, String str2, long j) {
        return str + str2 + j;
    }
}
