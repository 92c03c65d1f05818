/*
 * A base Android Service that turns incoming intents into jobs for a subclass and reports their
 * state through one foreground notification per service instance. onStartCommand sorts each intent
 * into a single cancel, a cancel-all, or work; work either goes straight to the subclass's
 * handleIntent or waits in intentQueue while another job runs. Subclasses report through
 * showProgressNotification, showSuccessNotification and showFailureNotification, all of which end
 * in showNotification. processQueue then either takes the next queued intent or stops foreground
 * and possibly the service. The companion maps uri strings to notification ids and tracks running
 * service classes, so static helpers can choose between sending a cancel intent and cancelling
 * directly.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.annotation.CallSuper
import androidx.core.app.NotificationCompat
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.isGuestMode
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.sanitizeLog
import com.dorderio.app.utilities.sessionToken
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.appString
import com.dorderio.core.base.isAppNameShown
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.addAction
import com.dorderio.core.util.applyTitle
import com.dorderio.core.util.asyncDispatcher
import com.dorderio.core.util.ensureChannel
import com.dorderio.core.util.info
import com.dorderio.core.util.uiThread
import com.dorderio.core.util.isOnline
import com.dorderio.core.util.launchAsync
import com.dorderio.core.util.logException
import com.dorderio.core.util.notificationManager
import com.dorderio.core.util.obtainChannel
import com.dorderio.core.util.scopeDispatcher
import com.dorderio.core.util.servicePendingIntent
import com.dorderio.core.util.warn
import com.dorderio.core.util.withNotificationManager
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Queue
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

abstract class NotificationService : Service() {

    companion object {
        /**
         * Carried in two forms: an Int notification id from cancelById, or Boolean true from
         * createCancelIntent. onStartCommand reads both, because getIntExtra on a Boolean extra
         * returns the default 0, and getBooleanExtra on an Int extra returns false.
         */
        const val CANCEL_NOTIFICATION_EXTRA = "NotificationService:Internal:CANCEL_NOTIFICATION"
        const val CANCEL_ALL_EXTRA = "NotificationService:Internal:CANCEL_ALL"
        const val FROM_QUEUE_PENDING_INTENT_EXTRA = "NotificationService:Internal:FROM_QUEUE_PENDING_INTENT"

        /**
         * A plain LinkedHashMap, so getNotificationId guards every access by synchronizing on the
         * map itself.
         */
        private val notificationIds: MutableMap<String, Int> = LinkedHashMap()
        /**
         * Filled by showNotification when a notification is detached from foreground, recording
         * which service class posted that id.
         */
        private val notificationServiceClasses = ConcurrentHashMap<Int, String>()
        /**
         * Holds class names, not instances, so all instances of one subclass share a single entry
         * that setRunning adds and removes.
         */
        private val runningServices: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

        val runningServiceClasses: Set<String> get() = runningServices
        val notificationServiceClassesById: ConcurrentHashMap<Int, String> get() = notificationServiceClasses

        /**
         * When the service class is marked running, the cancel goes to it as an Int extra, so it
         * can stop the job and update its own state. Otherwise the notification is cancelled
         * directly. The reified T supplies both the class name and the Intent target.
         */
        inline fun <reified T : NotificationService> cancelById(context: Context, notificationId: Int) {
            if (T::class.java.name in runningServiceClasses)
                context.startService(Intent(context, T::class.java).putExtra(CANCEL_NOTIFICATION_EXTRA, notificationId))
            else
                context.withNotificationManager { cancel(notificationId) }
        }

        /** Cancels the notification [notificationId] of service [T], as [cancelById] does. */
        inline fun <reified T : NotificationService> cancelNotification(context: Context, notificationId: Int) =
            cancelById<T>(context, notificationId)

        /**
         * Uses getNotificationId, so this cancels the same id that showNotification posted for
         * that uri.
         */
        inline fun <reified T : NotificationService> cancelNotificationByTag(context: Context, uri: String) {
            cancelById<T>(context, getNotificationId(uri))
        }

        /**
         * Does nothing when T is not marked running, so notifications left by a stopped service
         * stay visible.
         */
        inline fun <reified T : NotificationService> cancelAll(context: Context) {
            if (runningServiceClasses.any { it == T::class.java.name })
                context.startService(Intent(context, T::class.java).putExtra(CANCEL_ALL_EXTRA, true))
        }

        /**
         * Each uri gets a stable nonzero id based on its hash. A hash of 0 is mapped to 1, because
         * 0 reads as "no tag" in onStartCommand. Different uris can still collide on the same id.
         * The map grows without bound.
         */
        /** The id [getNotificationId] gives [uri]. */
        fun notificationId(uri: String): Int = getNotificationId(uri)

        /**
         * The hash is stored on first use and read back afterwards. A uri hashing to -7 gets id
         * -7, so negative ids are normal here.
         */
        fun getNotificationId(uri: String): Int = synchronized(notificationIds) {
            if (notificationIds.containsKey(uri)) {
                notificationIds[uri]!!
            } else {
                val hashCode = uri.hashCode()
                notificationIds[uri] = if (hashCode == 0) 1 else hashCode
                notificationIds[uri]!!
            }
        }

        /**
         * Only the info and priority channels are created here. The "4.error" channel used for
         * non-foreground failures is ensured only when showFailureNotification builds one.
         */
        suspend fun initDefaultNotificationChannels(context: Context) {
            val notificationManager = context.notificationManager
            notificationManager.ensureChannel("2.info", appString(R.string.system))
            notificationManager.ensureChannel("5.priority", appString(R.string.error))
        }
    }

    /**
     * Queued intents are later taken by processQueue, by showSuccessNotification's hand-off, or by
     * the second work branch of onStartCommand.
     */
    open fun enqueueIntent(intent: Intent) {
        intentQueue.offer(intent)
    }

    /**
     * Time of the last successful startForeground, used by showNotification's one-second spacing.
     * onStartCommand resets it to 0, so the first notification of a new command is never delayed.
     */
    private var lastNotificationTime = 0L

    /**
     * True between setRunning(true) and setRunning(false). It mirrors this instance's entry in
     * runningServices, not the platform's foreground state.
     */
    private var isForeground = false

    /**
     * Set by showNotification. It is true only for non-temporary progress notifications, so a
     * cancel calls onProgressStopped only while a real job shows progress.
     */
    private var isProgress = false

    /**
     * Id last posted through showNotification. showInitialNotification resets it to null right
     * after posting its placeholder, so the placeholder never counts as a job notification.
     */
    internal var currentNotificationId: Int? = null

    /**
     * Becomes true when onStartCommand handles a cancel, and false when it starts handling a new
     * intent. Jobs use it through matchesActiveNotification to learn that they were cancelled.
     */
    var hasActiveNotification = false
        private set

    /**
     * Id that was current when a single cancel arrived. Null while active means the cancel applies
     * to every uri, as after a cancel-all.
     */
    private var retainedNotificationId: Int? = null

    /**
     * When false, startForeground and stopForeground are skipped, notifications go through the
     * notification manager, cancel pending intents are null, and builders auto-cancel instead of
     * being ongoing.
     */
    open val isForegroundEnabled: Boolean = true

    /**
     * When true, intents arriving while the service is running are queued instead of handled right away.
     */
    open val isForegroundCapable: Boolean get() = isForegroundEnabled

    /**
     * When false, showInitialNotification removes its placeholder right after posting it.
     */
    open val isForegroundAllowed: Boolean get() = isForegroundEnabled

    open val isLongRunning: Boolean get() = false

    private val intentQueue: Queue<Intent> = ConcurrentLinkedQueue()

    /** When false, the service keeps running once its queue is empty, e.g. while a share waits. */
    var stopWhenIdle = true

    /**
     * Cancelled in onDestroy. It runs async notification-manager calls and doAsync tasks.
     */
    val scope: CoroutineScope = CoroutineScope(scopeDispatcher + Job())

    override fun onCreate() {
        super.onCreate()

        // Posts the loading placeholder as soon as the instance exists, before any intent is
        // handled.
        showInitialNotification(true)
    }

    override fun onDestroy() {
        // Cancels the scope before teardown, so queued notification-manager work and doAsync tasks
        // stop with the service.
        scope.cancel()

        super.onDestroy()
    }

    /**
     * From onCreate the placeholder is always posted. Later it is posted only when no job
     * notification is current, so a running job's notification is not replaced.
     */
    fun showInitialNotification(fromOnCreate: Boolean = false) {
        if (fromOnCreate || currentNotificationId == null) {
            showProgressNotification(
                toString(),
                appString(R.string.loading),
                indeterminate = true,
                temporary = true
            )

            currentNotificationId = null

            // hideCurrentNotification(true) runs processQueue. With an empty queue, processQueue
            // calls setRunning(false), so a call from onStartCommand that is about to handle an
            // intent marks the service running again.
            if (!isForegroundAllowed) synchronized(this) {
                hideCurrentNotification(true)

                if (!fromOnCreate)
                    setRunning(true)
            }
        }
    }

    /**
     * Lets a background task check whether its uri was cancelled. On a match the cancellation runs
     * through uiThread, and the task gets true so it can stop.
     */
    suspend inline fun <reified T : NotificationService> WeakRefHolder<T>.checkActiveAsync(uri: String): Boolean {
        if (matchesActiveNotification(uri)) {
            uiThread { cancelByTag(uri) }
            return true
        }

        return false
    }

    /**
     * Clears the queue only when no single id is retained, which is the cancel-all case.
     * hideNotification with stopForeground then moves on through processQueue.
     */
    @CallSuper
    open fun cancelByTag(uri: String): Boolean {
        val wasActive = matchesActiveNotification(uri)

        if (wasActive) {
            if (retainedNotificationId == null)
                intentQueue.clear()

            hideNotification(uri, true)
        }

        return wasActive
    }

    @CallSuper
    open fun matchesActiveNotification(uri: String): Boolean =
        hasActiveNotification && (retainedNotificationId == null || retainedNotificationId == getNotificationId(uri))

    /**
     * Setting it active clears the retained id. onStartCommand assigns the retained id afterwards
     * to narrow the cancel to one notification.
     */
    fun setNotificationActive(active: Boolean) {
        hasActiveNotification = active

        if (active)
            retainedNotificationId = null
    }

    /**
     * Called while holding this service's monitor from processQueue and onStartCommand, and also
     * from showSuccessNotification's queue hand-off.
     */
    abstract fun handleIntent(intent: Intent)

    /**
     * Reached when onStartCommand gets a null intent. Re-posts the placeholder and resumes the
     * queue. In a freshly created instance the queue starts empty, so processQueue takes its stop
     * path.
     */
    open fun handleAppKilled() {
        warn("Service $this was destroyed due to whole app being killed")
        showProgressNotification(toString(), appString(R.string.loading), indeterminate = true, temporary = true)
        processQueue()
    }

    /**
     * Each call starts at most one queued intent. The next call usually comes through
     * hideNotification with stopForeground, once the subclass reports the job done.
     */
    fun processQueue() {
        synchronized(this) {
            if (intentQueue.isNotEmpty()) {
                setRunning(true)
                info("Service $this will process queued intent")
                handleIntent(intentQueue.remove())
            } else {
                currentNotificationId = null
                isProgress = false

                if (isForegroundEnabled) try {
                    info("Service $this stopForeground(true)")
                    stopForegroundCompat(true)
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e

                    logException(6, e)
                }

                // On Android O and later, a foreground-enabled service is never stopped here, nor
                // one told not to stop when idle.
                if (stopWhenIdle && (!isForegroundEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.O))
                    stopSelf()

                // Cleared last, so cancel helpers called afterwards cancel directly instead of
                // starting the service again.
                setRunning(false)
            }
        }
    }

    /**
     * Called when a cancel request arrives while a progress notification is shown.
     */
    open fun onProgressStopped() {
    }

    open fun onRunningChanged(running: Boolean) {
    }

    /**
     * Acts only on a real change, so repeated calls leave the shared set untouched.
     */
    fun setRunning(running: Boolean) {
        if (isForeground != running) {
            isForeground = running

            if (running)
                runningServices += javaClass.name
            else
                runningServices -= javaClass.name
        }
    }

    /**
     * The placeholder is keyed by toString(). Stopping foreground also forgets the current id, so
     * the next showInitialNotification can post again.
     */
    fun hideCurrentNotification(stopForeground: Boolean = false) {
        hideNotification(toString(), stopForeground)

        if (stopForeground)
            currentNotificationId = null
    }

    open fun hideNotification(
        uri: String,
        stopForeground: Boolean = false
    ) {
        info("Hide notification for service $this, stopForeground $stopForeground")

        val notificationId = currentNotificationId
        // With no current notification and foreground enabled, the placeholder's id is cancelled
        // whatever uri was passed. Otherwise the uri's id is cancelled.
        val tentativeId = getNotificationId(if (notificationId == null && isForegroundEnabled) toString() else uri)

        // Example: with current id 123 for "job", hideNotification("job", true) posts the
        // placeholder under 123, clears the current id, runs processQueue, then cancels 123
        // asynchronously. The placeholder keeps a foreground notification in place while
        // processQueue decides.
        if (stopForeground) {
            showProgressNotification(
                if (notificationId == null) toString() else uri,
                appString(R.string.loading),
                indeterminate = true,
                temporary = true
            )

            if (notificationId != null && tentativeId == notificationId) {
                currentNotificationId = null
                isProgress = false
            }

            processQueue()
        }

        withNotificationManager(true, scope) { cancel(tentativeId) }
    }

    open fun showNotification(
        uri: String,
        notificationBuilder: NotificationCompat.Builder,
        stopForeground: Boolean = false,
        isProgress: Boolean = false,
        temporary: Boolean = false
    ) {
        synchronized(this) {
            val timeSinceLast = System.currentTimeMillis() - lastNotificationTime

            if (!isProgress && !temporary && timeSinceLast < 1000) // Keep non-progress notifications at least a second apart
                // Example: 300 ms after the last startForeground, the call is rescheduled 700 ms
                // later and checks the gap again. lastNotificationTime only moves on a successful
                // startForeground, so with foreground disabled it stays 0 and never delays.
                runDelayed(1000 - timeSinceLast) {
                    showNotification(uri, notificationBuilder, stopForeground, isProgress, temporary)
                }
            else {
                val notificationId = getNotificationId(uri)
                currentNotificationId = notificationId
                this.isProgress = isProgress

                // True means "also post through notify". That is the case when foreground is
                // disabled, or when startForeground threw for a non-temporary notification. A
                // failed temporary placeholder is dropped, and a successful startForeground
                // already shows the notification.
                val foregrounded = !isForegroundEnabled || try {
                    startForeground(notificationId, notificationBuilder.build())
                    lastNotificationTime = System.currentTimeMillis()
                    false
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e

                    logException(5, e)

                    !temporary
                }

                if (foregrounded)
                    withNotificationManager(scope = scope) { notify(notificationId, notificationBuilder.build()) }

                // Detaches the notification, which keeps it visible, and records its owning class.
                // A second detach 100 ms later runs only if no new job has marked the instance
                // running meanwhile.
                if (stopForeground) {
                    if (isForegroundEnabled) try {
                        info("Service $this stopForeground(false)")

                        notificationServiceClasses[notificationId] = javaClass.name
                        stopForegroundCompat(false)

                        runDelayed(100) {
                            if (!isForeground) try {
                                stopForegroundCompat(false)
                            } catch (e: Throwable) {
                                if (e is CancellationException) throw e

                                logException(6, e)
                            }
                        }
                    } catch (e: Throwable) {
                        if (e is CancellationException) throw e

                        logException(6, e)
                    }

                    setRunning(false)
                }
            }
        }
    }

    /**
     * Below API 24 only the boolean overload exists. From API 24, REMOVE and DETACH flags express
     * the same choice.
     */
    fun stopForegroundCompat(removeNotification: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            @Suppress("DEPRECATION")
            stopForeground(removeNotification)
        } else
            stopForeground(if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH)
    }

    /**
     * The bar is out of 100, so progress 40 with indeterminate false shows 40%. A new builder is
     * created per call unless one is passed back in; returning it lets callers update the same
     * builder. Temporary placeholders are shown only when foreground is enabled.
     */
    open fun showProgressNotification(
        uri: String,
        text: String,
        progress: Int = 100,
        indeterminate: Boolean = false,
        temporary: Boolean = false,
        notificationBuilder: NotificationCompat.Builder = createBuilder(),
        log: Boolean = true
    ): NotificationCompat.Builder {
        val notificationTitle = processingText
        notificationBuilder
            .setProgress(100, progress, indeterminate)
            .setContentText(text)
            .applyTitle(notificationTitle)

        // Non-temporary calls are posted as progress, which sets isProgress, so a later cancel
        // triggers onProgressStopped.
        if (isForegroundEnabled || !temporary) {
            showNotification(uri, notificationBuilder, isProgress = !temporary, temporary = temporary)

            if (log)
                info("Displayed progress notification for ${uri.hideUrl()}, text $notificationTitle -- $text, for service $this")
        }

        return notificationBuilder
    }

    open val processingText: String get() = appString(R.string.processing)

    open fun showFailureNotification(
        retryIntent: Intent?,
        uri: String,
        text: String,
        heading: String? = null,
        pendingIntent: PendingIntent? = null,
        keepForeground: Boolean = false,
        modify: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        withNotificationManager {
            // Tapping uses, in order: an explicit pendingIntent, a retry service intent with
            // request code getNotificationId(uri), or a single-notification cancel intent, which
            // is null when foreground is disabled.
            val contentIntent = pendingIntent ?: if (retryIntent != null)
                servicePendingIntent(getNotificationId(uri), retryIntent, isForegroundEnabled)
            else
                createCancelIntent()

            with(
                NotificationCompat.Builder(
                    this@NotificationService,
                    ensureChannel(if (keepForeground) "5.priority" else "4.error", appString(R.string.error))
                )
            ) {
                setSmallIcon(warningIconRes)
                setColor(accentColor())

                setAutoCancel(pendingIntent != null)
                setOngoing(false)

                setContentText(text)

                setContentIntent(contentIntent)
                setDeleteIntent(createCancelAllIntent())

                setPriority(if (keepForeground) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)

                // The connection message replaces any heading whenever the device is offline.
                if (!isOnline())
                    applyTitle(appString(R.string.please_check_your_connection))
                else if (heading != null)
                    applyTitle(heading)
                else if (!isAppNameShown())
                    setContentTitle(SupportContact.displayName())

                if (retryIntent != null) {
                    // With an explicit content intent the retry action needs its own pending
                    // intent. Otherwise contentIntent is already the retry intent, since
                    // retryIntent is non-null.
                    val retryTag =
                        if (pendingIntent != null)
                            servicePendingIntent(getNotificationId(uri), retryIntent, isForegroundEnabled)
                        else
                            contentIntent!!

                    addAction(R.drawable.ic_refresh_24dp, R.string.retry, retryTag)
                }

                modify?.invoke(this)

                addNextAction(this)

                // Unless keepForeground is set, the failure notification is detached and the
                // service is marked not running.
                showNotification(uri, this, stopForeground = !keepForeground)

                info("Displayed failure notification for ${uri.hideUrl()}, text $heading -- $text, for service ${this@NotificationService}")
            }
        }
    }

    open fun showSuccessNotification(
        uri: String,
        text: String,
        heading: String? = null,
        pendingIntent: PendingIntent? = null,
        expectUserAction: Boolean = false,
        modify: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        // Unless the subclass expects a user action, the next queued intent is taken here and
        // handled directly, without a round trip through onStartCommand.
        withNotificationManager(scope = scope) {
            with(
                NotificationCompat.Builder(this@NotificationService, ensureChannel("2.info", appString(R.string.system)))
            ) {
                setSmallIcon(uploadDoneIconRes)
                setColor(accentColor())

                setAutoCancel(true)
                setOngoing(false)

                setContentText(text)
                setContentIntent(pendingIntent ?: createCancelIntent())
                setDeleteIntent(createCancelAllIntent())

                if (heading != null)
                    applyTitle(heading)
                else if (!isAppNameShown())
                    setContentTitle(SupportContact.displayName())

                modify?.invoke(this)

                if (!expectUserAction)
                    addNextAction(this)

                val nextIntent = if (expectUserAction) null else synchronized(this@withNotificationManager) {
                    intentQueue.poll()
                }
                // Foreground is detached only when nothing follows. With expectUserAction, nothing
                // is polled, so the notification is detached while the queue stays intact.
                showNotification(uri, this, nextIntent == null)
                info("Displayed success notification for ${uri.hideUrl()}, text $text, for service ${this@NotificationService}")

                if (nextIntent != null) synchronized(this@withNotificationManager) {
                    handleIntent(nextIntent)
                }
            }
        }
    }

    /**
     * Returns null on an empty queue. Otherwise it marks the queued intent object itself, and uses
     * its hashCode as request code. Tapping Next reaches onStartCommand's third work branch, which
     * removes the queued twin by filterEquals, ignoring extras.
     */
    private fun addNextAction(builder: NotificationCompat.Builder): NotificationCompat.Builder? =
        intentQueue.peek()?.let { intent ->
            val requestCode = intent.hashCode()
            intent.putExtra(FROM_QUEUE_PENDING_INTENT_EXTRA, true)

            builder.addAction(
                R.drawable.ic_media_skip_next_24,
                R.string.next,
                servicePendingIntent(requestCode, intent, isForegroundEnabled)
            )
        }

    /**
     * Used as the delete intent of success and failure notifications, so swiping one away sends
     * CANCEL_ALL_EXTRA, which clears the queue. A random request code keeps each PendingIntent
     * separate.
     */
    fun createCancelAllIntent(): PendingIntent? =
        if (!isForegroundEnabled) null else servicePendingIntent(
            UUID.randomUUID().hashCode(),
            Intent(this, javaClass).putExtra(CANCEL_ALL_EXTRA, true),
            isForegroundEnabled
        )

    /**
     * Sends the Boolean form of CANCEL_NOTIFICATION_EXTRA. onStartCommand reads it as tag 0 with
     * hideNotification true, and stops the current job.
     */
    fun createCancelIntent(): PendingIntent? =
        if (!isForegroundEnabled)
            null
        else {
            servicePendingIntent(
                UUID.randomUUID().hashCode(),
                Intent(this, javaClass).putExtra(CANCEL_NOTIFICATION_EXTRA, true),
                isForegroundEnabled
            )
        }

    /**
     * Using the uri's id as request code gives each uri one PendingIntent slot.
     */
    fun createPendingIntent(uri: String, intent: Intent): PendingIntent =
        servicePendingIntent(getNotificationId(uri), intent, isForegroundEnabled)

    open fun createBuilder(): NotificationCompat.Builder =
        with(NotificationCompat.Builder(this, obtainChannel("2.info", appString(R.string.system)))) {
            setSmallIcon(uploadIconRes)
            setColor(accentColor())

            // Foreground notifications are ongoing and stay when tapped. Without foreground they
            // are dismissible and clear on tap.
            setAutoCancel(!isForegroundEnabled)
            setOngoing(isForegroundEnabled)
        }

    open val uploadIconRes get() = android.R.drawable.stat_sys_upload

    open val uploadDoneIconRes get() = android.R.drawable.stat_sys_upload_done

    open val warningIconRes get() = android.R.drawable.stat_sys_warning

    @Deprecated("Wrapper for coroutines - use them directly")
    fun <T : NotificationService> T.doAsync(
        exceptionLogLevel: Int = 6,
        dispatcher: CoroutineDispatcher = asyncDispatcher,
        task: suspend WeakRefHolder<T>.() -> Unit
    ) {
        // Runs the task in the service scope, so onDestroy cancels it.
        launchAsync(exceptionLogLevel, scope, dispatcher, task)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        synchronized(this) {
            lastNotificationTime = 0L
            info(sanitizeLog("Handling notification service intent ${intent?.extras ?: intent} for service $this"))

            val cancelledTag = if (intent != null && intent.hasExtra(CANCEL_NOTIFICATION_EXTRA))
                intent.getIntExtra(CANCEL_NOTIFICATION_EXTRA, 0)
            else
                0
            // clearAll also holds for every intent while the user is not signed in or has an empty
            // session token, unless in guest mode.
            val hideNotification = cancelledTag != 0 || intent != null && intent.getBooleanExtra(CANCEL_NOTIFICATION_EXTRA, false)
            val clearAll = intent != null && intent.getBooleanExtra(CANCEL_ALL_EXTRA, false) ||
                (!isSignedIn() || sessionToken().isEmpty()) && !isGuestMode()

            if (hideNotification || clearAll) {
                var currentId = currentNotificationId
                // Silent only for an Int-tagged cancel that names a notification other than the
                // current one. Example: current 123, tag 456 leaves the job running and just
                // cancels 456; tag 123 stops the job.
                val reallySilently = !clearAll &&
                    !(if (cancelledTag != 0) currentId != null && cancelledTag == currentId else hideNotification)

                if (reallySilently) {
                    // While a queue-capable job runs with a current id, a silent cancel leaves its
                    // notification alone.
                    if (!isForeground || !isForegroundCapable || currentId == null)
                        hideCurrentNotification(true)
                } else {
                    showProgressNotification(
                        if (cancelledTag != 0) cancelledTag.toString() else toString(),
                        appString(R.string.loading),
                        indeterminate = true,
                        temporary = true
                    )
                    setNotificationActive(true)

                    // After a cancel-all, every uri matches. After a single cancel, only the id
                    // that was current matches.
                    retainedNotificationId = if (clearAll) {
                        intentQueue.clear()
                        null
                    } else
                        currentId

                    if (isProgress)
                        onProgressStopped()

                    processQueue()
                }

                // The id cancelled at the end is the tag when one was given, otherwise the id that
                // was current.
                if (cancelledTag != 0)
                    currentId = cancelledTag

                if (currentId != null && currentId != 0) {
                    val canceledId: Int = currentId
                    withNotificationManager(scope = scope) { cancel(canceledId) }
                }
            } else
                when {
                    // A job is running, so the intent waits. showInitialNotification does nothing
                    // here when a job notification is current.
                    isForegroundCapable && isForeground && intent != null -> {
                        showInitialNotification(false)
                        enqueueIntent(intent)
                    }
                    // Not running but work is queued: the new intent joins the tail and the head
                    // is handled, keeping arrival order.
                    isForegroundCapable && intent != null && !intent.getBooleanExtra(FROM_QUEUE_PENDING_INTENT_EXTRA, false) && intentQueue.isNotEmpty() -> {
                        enqueueIntent(intent)
                        setRunning(true)
                        setNotificationActive(false)
                        showInitialNotification(false)
                        handleIntent(intentQueue.remove())
                    }
                    intent != null -> {
                        if (intent.getBooleanExtra(FROM_QUEUE_PENDING_INTENT_EXTRA, false))
                            intentQueue.firstOrNull {
                                it.getBooleanExtra(FROM_QUEUE_PENDING_INTENT_EXTRA, false) && it.filterEquals(intent)
                            }?.let { intentQueue.remove(it) }
                        setRunning(true)
                        setNotificationActive(false)
                        showInitialNotification(false)
                        handleIntent(intent)
                    }
                    else -> handleAppKilled()
                }

            // The default Service result requests a sticky restart, which later delivers a null
            // intent to handleAppKilled.
            return super.onStartCommand(intent, flags, startId)
        }
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent): IBinder? = null
}
