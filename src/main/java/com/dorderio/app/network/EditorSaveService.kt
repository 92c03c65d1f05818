/*
 * Turns save outcomes reported by the editor into one notification per project: a progress notice
 * while a save runs, a failure notice with Discard and Save actions, a discard confirmation, or a
 * lost-work notice when the app or editor is stopped. Reports arrive as intents through
 * handleIntent, which reads the extras and passes them to handleSaveResult; on API level above 30
 * they can also arrive as "cmdNotifyEditorSaveService" bus events. Three flags kept in default
 * preferences record which notice is on screen and whether a kill came before a successful save,
 * so they outlive the process. Notification actions either send the service CANCEL,
 * CONFIRM_DISCARD or DISCARD extras or reopen DesignEditorActivity.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.os.Build.VERSION.SDK_INT
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.app.utilities.registerEventBus
import com.dorderio.app.utilities.unregisterEventBus
import com.dorderio.businesscards.R
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.putBoolean
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.activityPendingFlags
import com.dorderio.core.util.addActionWithTitle
import com.dorderio.core.util.addClearTopFlag
import com.dorderio.core.util.addNewTaskFlag
import com.dorderio.core.util.error
import com.dorderio.core.util.info
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.warn
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException

class EditorSaveService : NotificationService() {
    /**
     * Starts as the service's own toString(), which serves as a marker: code compares
     * lastProjectId against toString() and, while they match, leaves out argProjectId and the Edit
     * action.
     */
    var lastProjectId: String = this@EditorSaveService.toString()
    var project: Project? = null
    var saving = false

    private var webView: WebView? = null

    /**
     * Stored in preferences rather than a field, so the value is still there when the service is
     * created again; showKilledNotification uses it as its default argument.
     */
    var isShowingFailure: Boolean
        get() = getDefault().getBoolean(SHOWING_FAILURE_KEY)
        set(value) {
            getDefault().putBoolean(SHOWING_FAILURE_KEY, value)
        }

    var isShowingProgress: Boolean
        get() = getDefault().getBoolean(SHOWING_PROGRESS_KEY)
        set(value) {
            getDefault().putBoolean(SHOWING_PROGRESS_KEY, value)
        }

    var killedBeforeSuccessfulSave: Boolean
        get() = getDefault().getBoolean(KILLED_BEFORE_SAVE_KEY)
        set(value) {
            getDefault().putBoolean(KILLED_BEFORE_SAVE_KEY, value)
        }

    override val processingText get() = getStringRes(R.string.saving)

    /**
     * Foreground use follows the saving flag.
     */
    override val isForegroundCapable get() = saving

    override fun handleIntent(intent: Intent) {
        // The id comes from the "item" extra, else from the last edited project in prefs, else
        // stays as it was; getString returns the non-null default when the key is absent.
        lastProjectId = intent.getStringExtra("item") ?: prefs.getString("prefsKeyLastEditedDesignProject", lastProjectId)!!
        // An intent without a project keeps the cached one, so titles still resolve for later
        // results.
        project = projectFromIntent(intent) ?: project
        // Absent extras become empty strings or false, which handleSaveResult reads as "no error"
        // and "not set".
        val errorTitle = intent.getStringExtra(ERROR_TITLE) ?: ""
        val errorMessage = intent.getStringExtra(ERROR_MESSAGE) ?: ""
        val saved = intent.getBooleanExtra(SAVED, false)
        val storedLocally = intent.getBooleanExtra(STORED_LOCALLY, false)
        val killed = intent.getBooleanExtra(KILLED, false)
        val cancel = intent.getBooleanExtra(CANCEL, false)
        val confirmDiscard = intent.getBooleanExtra(CONFIRM_DISCARD, false)
        val discard = intent.getBooleanExtra(DISCARD, false)

        handleSaveResult(errorTitle, errorMessage, saved, storedLocally, killed, cancel, confirmDiscard, discard)
    }

    fun setWebView(webView: WebView?) {
        this.webView = webView
    }

    override fun onCreate() {
        super.onCreate()

        // onDestroy repeats the same check, so registering and unregistering always come in pairs.
        if (SDK_INT > 30)
            registerEventBus()
    }

    override fun onDestroy() {
        if (SDK_INT > 30) {
            webView = null

            unregisterEventBus()
        }

        super.onDestroy()
    }

    /**
     * The payload is cast to Intent; any other type sent with this command throws
     * ClassCastException.
     */
    fun onEventMainThread(event: BusEvent) {
        if (event.command == "cmdNotifyEditorSaveService")
            handleIntent(event.data as Intent)
    }

    /**
     * Removing the task from recents is handled in the same way as the app being killed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        handleAppKilled()
    }

    override fun handleAppKilled() {
        lastProjectId = prefs.getString("prefsKeyLastEditedDesignProject", lastProjectId)!!
        warn("App was killed, project $lastProjectId")
        showKilledNotification()
    }

    /**
     * If a failure was showing, this shows a notice that work was discarded. If progress was
     * showing, the notice says work might have been discarded and offers an Edit action. If
     * neither was showing, the notification is simply hidden. Both notice branches set
     * isShowingFailure, so a later kill keeps reporting lost work.
     */
    fun showKilledNotification(afterError: Boolean = isShowingFailure) {
        webView = null

        // A fresh random UUID is passed as the key, so repeated calls never reuse a key; the
        // delete intent sends CANCEL back to this service.
        val cancel = createPendingIntent(UUID.randomUUID().toString(), intentFor<EditorSaveService>(
            CANCEL to true
        ))

        if (afterError) {
            isShowingFailure = true
            isShowingProgress = false

            showFailureNotification(null, lastProjectId, getStringRes(R.string.terrible_failure), null, cancel, false) { rootBuilder ->
                rootBuilder.setStyle(NotificationCompat.BigTextStyle()
                    .setBigContentTitle(getStringRes(R.string.terrible_failure))
                    .bigText(getStringWithArgs(R.string.your_recent_work_on_s1_was_discarded_because_s2_was_stopped, getProjectTitle() ?: "? by bindOptional(R.id.?)", SupportContact.name))
                )

                rootBuilder.setDeleteIntent(cancel)
            }
        } else if (isShowingProgress) {
            isShowingFailure = true
            isShowingProgress = false

            // argProjectId is null while lastProjectId is still the toString() marker.
            val intent = intentFor<DesignEditorActivity>(
                "argProjectId" to lastProjectId.takeIf { it != toString() },
                "argProjectIsPdf" to (project?.isPdfDocument() == true),
                "FROM_ERROR_NOTIFICATION" to true
            ).addNewTaskFlag().addClearTopFlag()

            // Uses the same request code as saveIntent. Android matches PendingIntents by request
            // code and intent filter, ignoring extras, so both resolve to the same slot, and
            // activityPendingFlags decides how extras are updated.
            val retry = PendingIntent.getActivity(
                this,
                getNotificationId(lastProjectId),
                intent,
                activityPendingFlags
            )

            showFailureNotification(null, lastProjectId, getStringRes(R.string.terrible_failure), null, retry, false) { rootBuilder ->
                rootBuilder.setStyle(NotificationCompat.BigTextStyle()
                    .setBigContentTitle(getStringRes(R.string.terrible_failure))
                    .bigText(getStringWithArgs(R.string.your_recent_work_on_s1_might_have_been_discarded_because_s2_was_suddenly_stopped, getProjectTitle() ?: "? by bindOptional(R.id.?)", SupportContact.name))
                )

                rootBuilder.setDeleteIntent(cancel)

                if (lastProjectId != toString())
                    rootBuilder.addActionWithTitle(R.drawable.ic_edit_24dp, R.string.edit, retry)
            }
        } else {
            isShowingFailure = false

            // Hides under the project's notification id.
            hideNotification(lastProjectId, true)
        }
    }

    /**
     * Branch order matters. Active states (error, confirmation, progress) are checked first, then
     * kill handling, then a cleanup branch that takes saved, cancelled and leftover cases.
     */
    fun handleSaveResult(
        errorTitle: String,
        errorMessage: String,
        saved: Boolean,
        storedLocally: Boolean,
        killed: Boolean,
        cancel: Boolean,
        confirmDiscard: Boolean,
        discard: Boolean
    ) {
        // A successful save clears any earlier kill marker before the branches are checked.
        if (saved)
            killedBeforeSuccessfulSave = false

        // This group takes reports that are not saved, killed or cancelled. The exception is a
        // recorded earlier kill followed by an error: with killedBeforeSuccessfulSave=true and
        // errorMessage="x", this test fails and the kill branch below matches instead.
        if (!saved && !killed && !cancel && (!killedBeforeSuccessfulSave || errorMessage.isEmpty())) {
            // Swiping the confirmation away sends another confirmation. Discard sends DISCARD and
            // CANCEL, and Save reopens the editor.
            if (confirmDiscard) {
                isShowingFailure = true
                isShowingProgress = false

                // Every active-state branch posts cmdNotifyEditorSaveServiceActive with this
                // service as its data.
                BusEvent("cmdNotifyEditorSaveServiceActive", this).postDelayed()

                showFailureNotification(null, lastProjectId, getStringRes(R.string.are_you_sure_q), null, null, true) { rootBuilder ->
                    rootBuilder.setStyle(NotificationCompat.BigTextStyle()
                        .setBigContentTitle(getStringRes(R.string.are_you_sure_q))
                        .bigText(getStringWithArgs(R.string.do_you_really_want_to_discard_your_recent_work_on_s_q, getProjectTitle() ?: SupportContact.name))
                    )

                    val discard = createConfirmDiscardIntent()
                    rootBuilder.setDeleteIntent(discard)
                    rootBuilder.addActionWithTitle(R.drawable.ic_close_24dp, R.string.discard, createDiscardIntent())
                    rootBuilder.addActionWithTitle(R.drawable.ic_save_24dp, R.string.save, saveIntent)
                }
            } else if (storedLocally && errorMessage.isNotEmpty()) {
                isShowingFailure = false
                isShowingProgress = false

                BusEvent("cmdNotifyEditorSaveServiceActive", this).postDelayed()

                val errorTitle = errorTitle.takeIf { it.isNotEmpty() }
                    ?: getStringRes(R.string.we_are_having_trouble_saving_your_project)

                showFailureNotification(null, lastProjectId, errorTitle, null, null, false) { rootBuilder ->
                    rootBuilder.setStyle(NotificationCompat.BigTextStyle()
                        .setBigContentTitle(errorTitle)
                        .bigText(errorMessage)
                    )
                }
            } else if (errorMessage.isNotEmpty()) {
                isShowingFailure = true
                isShowingProgress = false

                BusEvent("cmdNotifyEditorSaveServiceActive", this).postDelayed()

                val errorTitle = errorTitle.takeIf { it.isNotEmpty() }
                    ?: getStringRes(R.string.we_are_having_trouble_saving_your_project)

                val discard = createConfirmDiscardIntent()
                val edit = saveIntent

                showFailureNotification(null, lastProjectId, errorTitle, null, edit, true) { rootBuilder ->
                    rootBuilder.setStyle(NotificationCompat.BigTextStyle()
                        .setBigContentTitle(errorTitle)
                        .bigText(errorMessage)
                    )

                    rootBuilder.setDeleteIntent(discard)
                    rootBuilder.addActionWithTitle(R.drawable.ic_close_24dp, R.string.discard, discard)
                    rootBuilder.addActionWithTitle(R.drawable.ic_save_24dp, R.string.save, edit)
                }
            } else {
                isShowingFailure = false
                isShowingProgress = true

                BusEvent("cmdNotifyEditorSaveServiceActive", this).postDelayed()

                showProgressNotification(lastProjectId, getProjectTitle() ?: getStringRes(R.string.the_project), 0, true)
            }
        } else if (killed && isShowingFailure || killedBeforeSuccessfulSave && errorMessage.isNotEmpty()) {
            warn("Editor was killed, project $lastProjectId")
            showKilledNotification(true)
        } else if (killed && isShowingProgress) {
            // The editor stopped during a save. It is marked so that an error reported later is
            // treated as lost work, and the progress notice stays up.
            killedBeforeSuccessfulSave = true

            showProgressNotification(lastProjectId, getProjectTitle() ?: getStringRes(R.string.the_project), 0, true)
        } else {
            webView = null

            isShowingFailure = false
            isShowingProgress = false
            // Records whether this report was a kill, so a following error is routed to the
            // lost-work notice.
            killedBeforeSuccessfulSave = killed

            if (discard) {
                // The last-modified time is formatted only for the log line and is null when no
                // project is cached.
                val lastEdited = project?.lastModified?.let { DateSerialization.dateFormat.format(Date(it)) }
                error(Exception("User chose to discard work on project after saving issue"))
                info("User chose to discard work on project $lastProjectId last modified $lastEdited")
            }

            hideNotification(lastProjectId, true)
        }
    }

    fun createConfirmDiscardIntent() = createPendingIntent(UUID.randomUUID().toString(), intentFor<EditorSaveService>(CONFIRM_DISCARD to true))
    /**
     * Also sets CANCEL, so handleSaveResult skips the active branches and reaches cleanup, where
     * DISCARD triggers the logging.
     */
    fun createDiscardIntent() = createPendingIntent(UUID.randomUUID().toString(), intentFor<EditorSaveService>(DISCARD to true, CANCEL to true))

    /**
     * Uses the cached project's title first, then the name stored in prefs. Failures while reading
     * prefs are logged and give null, while CancellationException is rethrown.
     */
    fun getProjectTitle(): String? = project?.title ?: try {
        prefs.getString("prefsKeyLastEditedProjectName", null)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        logThrowable(6, e)
        null
    }

    /**
     * A new PendingIntent is built on each access. SINGLE_TOP and REORDER_TO_FRONT bring an
     * existing editor forward instead of stacking a new one.
     */
    val saveIntent get() = PendingIntent.getActivity(
        this,
        getNotificationId(lastProjectId),
        intentFor<DesignEditorActivity>(
            "argProjectId" to lastProjectId.takeIf { it != toString() },
            "argProjectIsPdf" to (project?.isPdfDocument() == true),
            "FROM_ERROR_NOTIFICATION" to true
        ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
        activityPendingFlags
    )

    companion object {
        // Preference keys for the three persisted flags.
        const val SHOWING_FAILURE_KEY = "EditorSaveService_showingFailure"
        const val SHOWING_PROGRESS_KEY = "EditorSaveService_showingProgress"
        const val KILLED_BEFORE_SAVE_KEY = "EditorSaveService_killedBeforeSuccessfulSave"

        // Intent extra keys that handleIntent reads and that notification actions send back.
        const val ERROR_TITLE = "ERROR_TITLE"
        const val ERROR_MESSAGE = "ERROR_MESSAGE"
        const val SAVED = "SAVED"
        const val STORED_LOCALLY = "STORED_LOCALLY"

        const val KILLED = "KILLED"
        const val CANCEL = "CANCEL"
        const val CONFIRM_DISCARD = "CONFIRM_DISCARD"
        const val DISCARD = "DISCARD"

        // True when the class name appears in NotificationService.runningServiceClasses.
        val isServiceRunning: Boolean
            get() = NotificationService.runningServiceClasses.contains(EditorSaveService::class.java.name)
    }
}
