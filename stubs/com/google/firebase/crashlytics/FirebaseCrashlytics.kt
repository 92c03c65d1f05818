// Stand-in for Firebase Crashlytics (firebase-crashlytics, not served here): keys, log lines and exceptions are kept in memory and logged on the device, nothing is sent.
package com.google.firebase.crashlytics

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseCrashlytics private constructor() {

    @Volatile
    private var collectionEnabled = true

    private val customKeys = LinkedHashMap<String, String>()
    private val logLines = ArrayDeque<String>()
    private var userId: String? = null

    /** Exceptions recorded while collection was off; a real client would hold these back as unsent. */
    private var heldBackReports = 0

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    /** Answers whether reports were recorded while collection was off. */
    fun checkForUnsentReports(): Task<Boolean> = Tasks.forResult(synchronized(this) { heldBackReports > 0 })

    /** The stand-in keeps its records in memory only, so it knows of no crash in an earlier process. */
    fun didCrashOnPreviousExecution(): Boolean = false

    fun log(msg: String) {
        synchronized(this) {
            logLines.addLast(msg)
            while (logLines.size > MAX_LOG_LINES)
                logLines.removeFirst()
        }
    }

    fun recordException(throwable: Throwable) {
        val context = synchronized(this) {
            if (!collectionEnabled)
                heldBackReports++
            "user=$userId keys=$customKeys log=${logLines.takeLast(10)}"
        }
        Log.w(TAG, "non-fatal recorded ($context)", throwable)
    }

    fun setCustomKey(key: String, value: String) {
        synchronized(this) { customKeys[key] = value }
    }

    fun setUserId(identifier: String) {
        synchronized(this) { userId = identifier }
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private const val MAX_LOG_LINES = 64

        private val defaultInstance by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = defaultInstance
    }
}
