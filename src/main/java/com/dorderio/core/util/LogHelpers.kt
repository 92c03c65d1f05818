package com.dorderio.core.util

import android.util.Log
import androidx.fragment.app.Fragment
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/*
 * Logging shortcuts. Every entry goes to logcat under Logs.logTag and to the listeners registered
 * in Logs for its priority (android.util.Log levels: 2 verbose ... 6 error).
 */

internal fun writeLog(priority: Int, msg: String?, tr: Throwable?) {
    when {
        tr == null -> {
            val text = msg ?: ""
            Log.println(priority, Logs.logTag, text)
            priority.logMessage(text)
        }
        msg == null -> {
            Log.println(priority, Logs.logTag, tr.stackTraceString())
            priority.logThrowable(tr)
        }
        else -> {
            Log.println(priority, Logs.logTag, msg + '\n' + tr.stackTraceString())
            priority.logMessage(msg, tr)
        }
    }
}

// Any priority

fun log(msg: String) = writeLog(Log.DEBUG, msg, null)
fun log(priority: Int, msg: String) = writeLog(priority, msg, null)
fun log(priority: Int, tr: Throwable) = writeLog(priority, null, tr)

fun logWithPriority(priority: Int, tr: Throwable) = writeLog(priority, null, tr)

fun logStackTrace(priority: Int, tr: Throwable) = writeLog(priority, null, tr)

fun logIt(priority: Int, tr: Throwable) = writeLog(priority, null, tr)
fun Throwable.logIt(priority: Int = Log.ERROR) = writeLog(priority, null, this)

/**
 * Logs the failure unless it is cancellation or a connectivity problem (no network, timeout,
 * refused connection), which say nothing about the app.
 */
fun logIfUseful(priority: Int, tr: Throwable) {
    if (tr is CancellationException || tr is UnknownHostException || tr is ConnectException ||
        tr is SocketTimeoutException || tr is NoRouteToHostException || tr is InterruptedIOException)
        return
    writeLog(priority, null, tr)
}

// Errors

fun logException(tr: Throwable) = writeLog(Log.ERROR, null, tr)
fun logException(priority: Int, tr: Throwable) = writeLog(priority, null, tr)
fun String.logException(tr: Throwable) = writeLog(Log.ERROR, this, tr)

fun logError(msg: String) = writeLog(Log.ERROR, msg, null)
fun logError(tr: Throwable) = writeLog(Log.ERROR, null, tr)
fun logError(msg: String, tr: Throwable) = writeLog(Log.ERROR, msg, tr)
@JvmName("logErrorOf")
fun String.logError(tr: Throwable) = writeLog(Log.ERROR, this, tr)
fun Throwable.logError(msg: String) = writeLog(Log.ERROR, msg, this)

fun logErrorWithThrowable(message: String, throwable: Throwable) = writeLog(Log.ERROR, message, throwable)
@JvmName("logErrorWithThrowableOf")
fun String.logErrorWithThrowable(throwable: Throwable) = writeLog(Log.ERROR, this, throwable)

fun logFailure(msg: String, tr: Throwable) = writeLog(Log.ERROR, msg, tr)

/** Writes the failure to the log only. */
fun String.logOnly(tr: Throwable) = writeLog(Log.ERROR, this, tr)

fun String.e(tr: Throwable) = writeLog(Log.ERROR, this, tr)

// Warnings (String.logWarning() is in LogWarnings.kt, for the Java facade LogsKt)

@JvmName("logWarningMessage")
fun logWarning(msg: String) = writeLog(Log.WARN, msg, null)
fun logWarning(tr: Throwable) = writeLog(Log.WARN, null, tr)
fun logWarning(msg: String, tr: Throwable?) = writeLog(Log.WARN, msg, tr)

fun logW(msg: String) = writeLog(Log.WARN, msg, null)

// Info, debug, verbose

fun logInfo(msg: String) = writeLog(Log.INFO, msg, null)
fun logI(msg: String) = writeLog(Log.INFO, msg, null)

@JvmName("logDebugMessage")
fun logDebug(msg: String) = writeLog(Log.DEBUG, msg, null)
fun String.logDebug() = writeLog(Log.DEBUG, this, null)
fun logD(msg: String) = writeLog(Log.DEBUG, msg, null)
fun d(msg: String) = writeLog(Log.DEBUG, msg, null)

fun logVerbose(msg: String) = writeLog(Log.VERBOSE, msg, null)
fun logV(msg: String) = writeLog(Log.VERBOSE, msg, null)

/** Records a step the user took, for reading alongside later errors. */
fun addBreadcrumb(msg: String) = writeLog(Log.INFO, "Breadcrumb: $msg", null)
fun breadcrumb(msg: String) = addBreadcrumb(msg)

/** The name a fragment is logged under. */
val Fragment.logName: String
    get() = nonNullName

/** Class and content of an item, for log messages. */
fun debugString(item: Any?): String = if (item == null) "null" else "${item.javaClass.simpleName} $item"

/** Logging by level name. */
object Logger {
    fun debug(msg: String) = logDebug(msg)
    fun info(msg: String) = logInfo(msg)
}

object LoggingManager {
    fun warn(tr: Throwable) = logWarning(tr)
}
