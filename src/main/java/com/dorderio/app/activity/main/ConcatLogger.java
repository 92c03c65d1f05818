/*
 * Joins two strings by plain concatenation and sends the result to LogsKt.info, so a null part
 * appears as the text null.
 */
package com.dorderio.app.activity.main;

import com.dorderio.core.util.LogsKt;

public final class ConcatLogger {
    public static void log(String first, String second) {
        LogsKt.info(first + second);
    }
}
