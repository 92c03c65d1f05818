/*
 * Wraps the message and cause in a new Exception and passes it to LogsKt.warn.
 */
package com.dorderio.app;

import com.dorderio.core.util.LogsKt;

public final class ExceptionReportUtils {
    public static void reportException(String message, Throwable cause) {
        LogsKt.warn(new Exception(message, cause));
    }
}
