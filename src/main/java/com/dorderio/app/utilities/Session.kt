/*
 * Keeps one app session whose id, start time and end time live in preferences, and emits start,
 * stop, pause and resume events for it. Public entry points read the clock on the caller's thread,
 * then launch on the IO dispatcher and change the stored values while holding the mutex. A nonzero
 * start time means started and a nonzero end time means paused. Stopping pauses first and then
 * clears the start time. Events are sent from a further coroutine using values captured at call
 * time, while invalidate separately marks stored tokens, resets cookies and reloads the editor.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.editor.EditorBridge
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.core.base.getLong
import com.dorderio.core.base.getPreferences
import com.dorderio.core.base.getString
import com.dorderio.core.base.putLong2
import com.dorderio.core.base.putString2
import com.dorderio.core.base.remove2
import com.dorderio.core.util.getIoDispatcher
import com.dorderio.core.util.getMainDispatcher
import com.dorderio.core.util.showToastOnUiThread
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@Suppress("SpellCheckingInspection")
object Session {

    const val eventPrefix = "_session."

    const val eventStart = "${eventPrefix}start"

    const val eventStop = "${eventPrefix}stop"

    const val eventPause = "${eventPrefix}pause"

    const val eventResume = "${eventPrefix}resume"

    /**
     * Serializes every read-modify-write of the stored session values. Mutex is not reentrant, so
     * code already inside withLock must call the private helpers, never the public entry points.
     */
    val mutex = Mutex()

    var events = JSONArray()

    var attributes: MutableMap<String, Any> = ConcurrentHashMap()

    var sessionId: String
        get() = getPreferences().getString("prefsKeySessionId")
        /**
         * An empty id removes the key instead of storing an empty string.
         */
        private set(value) {
            if (value.isNotEmpty())
                getPreferences().putString2("prefsKeySessionId", value)
            else
                getPreferences().remove2("prefsKeySessionId")
        }

    var startTime: Long
        get() = getPreferences().getLong("prefsKeySessionStart")
        private set(value) {
            if (value > 0L)
                getPreferences().putLong2("prefsKeySessionStart", value)
            else
                getPreferences().remove2("prefsKeySessionStart")
        }

    var endTime: Long
        get() = getPreferences().getLong("prefsKeySessionEnd")
        private set(value) {
            if (value > 0L)
                getPreferences().putLong2("prefsKeySessionEnd", value)
            else
                getPreferences().remove2("prefsKeySessionEnd")
        }

    /**
     * Both flags derive only from the stored times, so they survive process restarts along with
     * the preferences.
     */
    val isPaused: Boolean
        get() = endTime > 0L

    val isStarted: Boolean
        get() = startTime > 0L

    val sessionInfo: Triple<String, Long, Long>
        get() = Triple(sessionId, startTime, endTime)

    /**
     * Reads under the lock so the three values come from the same state and never from halfway
     * through a start or stop.
     */
    suspend fun idStartEnd(): Triple<String, Long, Long> = mutex.withLock { sessionInfo }

    fun start(context: Context) {
        // Captured before launching so the recorded time is the call time, not the time the lock
        // is finally acquired.
        val timestamp = System.currentTimeMillis()

        Dorderio.appScope.launch(getIoDispatcher()) {
            mutex.withLock {
                // A session still marked started is closed silently (no events) before the new one
                // replaces its id.
                if (isStarted) // Previous start due to lack of stop
                    stop(context, timestamp, false)

                // With a prefix the id is "<prefix>-<timestamp>", otherwise a random UUID.
                val id = if (hasSessionIdPrefix())
                    "${getSessionIdPrefix()}-$timestamp"
                else
                    UUID.randomUUID().toString()

                sessionId = id
                startTime = timestamp
                endTime = 0L
                checkNotificationsEnabledAndSendEvent(context, eventStart, id, timestamp)
            }
        }
    }

    fun stop(context: Context, sendEvent: Boolean = true) {
        val timestamp = System.currentTimeMillis()

        Dorderio.appScope.launch(getIoDispatcher()) {
            mutex.withLock {
                stop(context, timestamp, sendEvent)
            }
        }
    }

    /**
     * Must run with the mutex held. Example: paused at 1000 and then stopped at 2000, pauseAt does
     * nothing and the stop event carries end time 1000. The start time is cleared only after the
     * event's defaults are captured, so the event still carries the old start.
     */
    private suspend fun stop(context: Context, now: Long, sendEvent: Boolean) {
        pauseAt(context, now, sendEvent)
        checkNotificationsEnabledAndSendEvent(context, if (sendEvent) eventStop else null)
        startTime = 0L
    }

    /**
     * Default arguments are evaluated here, inside the caller's lock, but the launched send runs
     * after the lock may already be released.
     */
    private suspend fun checkNotificationsEnabledAndSendEvent(
        context: Context,
        sendEvent: String?,
        id: String = sessionId,
        startTime: Long = this.startTime,
        endTime: Long = this.endTime
    ) {
        val appContext = context.applicationContext

        Dorderio.appScope.launch(getIoDispatcher()) {
            appContext!!.areNotificationsEnabled()

            sendEvent?.let { key ->
                sendEventSuspending(key, sessionId = id, startTime = startTime, endTime = endTime)
            }
        }
    }

    private suspend fun pauseAt(context: Context, now: Long, sendEvent: Boolean) {
        // Skipped when already paused, so the first pause time is kept.
        if (!isPaused) {
            endTime = now
            checkNotificationsEnabledAndSendEvent(context, if (sendEvent) eventPause else null, endTime = now)
        }
    }

    fun pause(context: Context, sendEvent: Boolean = true) {
        val timestamp = System.currentTimeMillis()

        Dorderio.appScope.launch(getIoDispatcher()) {
            mutex.withLock {
                pauseAt(context, timestamp, sendEvent)
            }
        }
    }

    fun resume(context: Context) {
        Dorderio.appScope.launch(getIoDispatcher()) {
            mutex.withLock {
                // Resumes only a started session that is paused, and clears the end time.
                if (isStarted && isPaused) {
                    endTime = 0L
                    checkNotificationsEnabledAndSendEvent(context, eventResume, endTime = 0L)
                }
            }
        }
    }

    /**
     * Invalidates the current "session" by prefixing the stored tokens and resetting cookies and the editor.
     */
    suspend fun invalidate(context: Context) {
        withContext(getIoDispatcher()) {
            // Stored tokens are not deleted. An underscore is prefixed to them instead.
            if (usesDetachedAuthApi()) {
                jwtToken?.let { token ->
                    getPreferences().putString2("prefsKeyJwtToken", "_${token}")
                }
            }

            userToken.takeIf { it.isNotEmpty() }?.let { token ->
                getPreferences().putString2("user_token", "_${token}")
            }

            setCookies(context)
            cookieManager.flush()

            // The editor is reloaded unless the caller is itself the editor bridge.
            if (context !is EditorBridge)
                EditorWebViewer.reload(context)
        }

        // The toast is shown on the main dispatcher after all IO work completes.
        withContext(getMainDispatcher()) {
            context.showToastOnUiThread("Session invalidated")
        }
    }
}
