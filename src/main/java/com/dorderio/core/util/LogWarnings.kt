@file:JvmName("LogsKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import android.util.Log

/*
 * Part of the LogsKt facade that Java callers use (LogsKt.logWarning). Every other file that adds
 * to LogsKt must carry the same two annotations.
 */

fun String.logWarning() = writeLog(Log.WARN, this, null)
