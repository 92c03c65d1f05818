package com.dorderio.core.util

import android.util.Log

/*
 * Reporting failures and writing log entries at a given priority. Reports are log entries at the error priority, which
 * reach every listener registered in [Logs] for it, such as a crash reporter.
 */

fun writeLogMessage(priority: Int, msg: String) = writeLog(priority, msg, null)

fun writeLogThrowable(priority: Int, tr: Throwable) = writeLog(priority, null, tr)

fun printLog(priority: Int, tr: Throwable) = writeLog(priority, null, tr)

/** Logs this failure with [message] at the error priority. */
fun Throwable.printStackTrace(message: String) = writeLog(Log.ERROR, message, this)

/** Logs this failure with [message] at [priority]. */
fun Throwable.printStackTrace(priority: Int, message: String) = writeLog(priority, message, this)

/** Logs [msg] with the failure at the warning priority. */
fun w(msg: String, tr: Throwable) = writeLog(Log.WARN, msg, tr)

fun reportException(tr: Throwable) = writeLog(Log.ERROR, null, tr)

fun reportThrowable(tr: Throwable) = writeLog(Log.ERROR, null, tr)

fun reportError(tr: Throwable) = writeLog(Log.ERROR, null, tr)

fun reportErrorWithThrowable(msg: String, tr: Throwable) = writeLog(Log.ERROR, msg, tr)

fun reportMessage(msg: String) = writeLog(Log.ERROR, msg, null)

fun report(msg: String) = writeLog(Log.ERROR, msg, null)

@JvmName("reportOf")
fun report(tr: Throwable) = writeLog(Log.ERROR, null, tr)

fun Throwable.report() = writeLog(Log.ERROR, null, this)

fun Throwable.reportIfNotDebug() = writeLog(Log.ERROR, null, this)

/** The failure's message, or its class name when it has none. */
val Throwable.messageOrClassName: String get() = message ?: javaClass.name

fun Throwable.messageOrClassName(): String = messageOrClassName

@JvmName("messageOrClassNameOf")
fun messageOrClassName(tr: Throwable): String = tr.messageOrClassName

fun messageOf(tr: Throwable): String = tr.messageOrClassName

/** The failure's class and message, as shown in error reports. */
fun Throwable.toErrorString(): String = "${javaClass.simpleName}: $messageOrClassName"

/** The failure's stack trace as text. */
fun Throwable.stackTraceText(): String = Log.getStackTraceString(this)

/** A message to show; the text itself. */
fun toMessage(text: CharSequence): String = text.toString()

/** The class and text of this object, for log entries. */
fun Any.toDebugString(): String = debugString(this)
