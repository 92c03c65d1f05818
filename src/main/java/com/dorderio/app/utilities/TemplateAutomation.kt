/*
 * Keeps the list of pending template automation requests in shared preferences and turns
 * automation results into navigation. Reads use the in-memory `requests` when it is set, otherwise
 * they parse the stored JSON string. Adds and removes take `mutex` around the whole
 * read-modify-write, so two updates cannot overwrite each other. When an automation finishes,
 * `handleAutoCreationTarget` opens a company, then a folder, then a project, whichever id comes
 * first in that order. Progress and status updates are passed to top-level functions that run on
 * the main dispatcher, and a null result from them counts as false.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.model.DesignStatusMessage
import com.dorderio.core.base.editor
import com.dorderio.core.base.gson
import com.dorderio.core.base.remove
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.dispatcherForNavigation
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.withContextOrNull
import com.google.gson.reflect.TypeToken
import de.greenrobot.event.EventBus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Stack
import java.util.concurrent.CancellationException

object TemplateAutomation {
    /**
     * When non-null, this list is returned in place of the stored preference; `saveRequests`
     * writes only the preference and leaves this field as it is.
     */
    internal var requests: List<PendingDesignRequest>? = null
    /**
     * A kotlinx `Mutex` is not reentrant, so code that already holds it must call
     * `pendingRequestsInternal` rather than `pendingRequests`, or it will suspend forever waiting
     * on itself.
     */
    internal var mutex = Mutex()

    /**
     * Builders are held strongly by automation id, so entries stay until they are removed.
     */
    internal val notificationBuilders: MutableMap<Long, NotificationCompat.Builder> = mutableMapOf()
    val progressNotificationBuilders: MutableMap<Long, NotificationCompat.Builder> = mutableMapOf()
    internal val progress = mutableMapOf<Long, Int>()
    internal val ids = mutableSetOf<Long>()

    /**
     * Six hundred thousand milliseconds, which is ten minutes.
     */
    const val timeoutMs = 600000

    /* pendingRequests and utility methods for dealing with this array */

    internal fun saveRequests(value: List<PendingDesignRequest>?) {
        if (value != null)
            // The `TypeToken` keeps the element type for Gson. A null value deletes the key, so a
            // later read gives null rather than an empty list.
            prefs.editor().putString("prefsKeyAutoCreateRequests", gson.toJson(value, object : TypeToken<List<PendingDesignRequest>>() {}.type)).apply()
        else
            prefs.remove("prefsKeyAutoCreateRequests")
    }

    /**
     * Switches to IO before taking the lock, so a read waits for any add or remove that is in
     * progress.
     */
    suspend fun getPendingRequests(): List<PendingDesignRequest>? = withContext(ioDispatcher) {
        mutex.withLock { getPendingRequestsInternal() }
    }

    private suspend fun getPendingRequestsInternal(): List<PendingDesignRequest>? {
        // If this block yields null, meaning nothing is cached or stored, the elvis at the end
        // reads `requests` once more.
        return withContextOrNull(ioDispatcher) {
            requests ?: prefs.getString("prefsKeyAutoCreateRequests", null)?.let {
                gson.fromJson<List<PendingDesignRequest>>(it, object : TypeToken<List<PendingDesignRequest>>() {}.type)
            }
        } ?: withContext(ioDispatcher) { requests }
    }

    /** The pending requests, empty when none are stored; takes the lock like [getPendingRequests]. */
    suspend fun pendingRequests(): List<PendingDesignRequest> = getPendingRequests().orEmpty()

    /** Listens again for the updates of the pending automations; [force] reconnects the socket. */
    fun refresh(context: Context, force: Boolean = false) =
        com.dorderio.app.network.ws.PendingDesignWsPinger.subscribe(context, force)

    /** Listens again for the updates of the pending automations, if there are any. */
    suspend fun restore(context: Context, silent: Boolean = false) =
        com.dorderio.app.network.ws.PendingDesignWsPinger.subscribeIfNeeded(context)

    /** As [pendingRequests], for callers that already hold [mutex]. */
    internal suspend fun pendingRequestsInternal(): List<PendingDesignRequest> = getPendingRequestsInternal().orEmpty()

    /**
     * Filtering out the same id and then appending moves the updated request to the end. For
     * example, updating b in [a, b, c] gives [a, c, b'].
     */
    suspend fun addOrUpdatePendingDesignRequest(updateRequest: PendingDesignRequest) {
        withContextOrNull(ioDispatcher) {
            mutex.withLock {
                val current = getPendingRequestsInternal().orEmpty()
                saveRequests(current.filter { it.id != updateRequest.id } + updateRequest)
            }
        }
    }

    /**
     * `== true` turns a null from `withContextOrNull` into false.
     */
    suspend fun removePendingDesignRequest(idToRemove: String, message: DesignStatusMessage? = null): Boolean {
        return withContextOrNull(ioDispatcher) {
            mutex.withLock {
                // When nothing is stored, the method returns false without writing anything.
                val current = getPendingRequestsInternal() ?: return@withLock false
                val remaining = current.filter { it.id != idToRemove }
                // An empty remainder deletes the key instead of storing an empty JSON array.
                saveRequests(remaining.takeIf { it.isNotEmpty() })
                // True when at least one request had the id, and every request with that id is
                // dropped. For example, three stored and one matching gives 2 < 3, so true.
                remaining.size < current.size
            }
        } == true
    }

    /**
     * Only the first non-null id is used: company, then folder, then project. If all three are
     * null, nothing happens.
     */
    suspend fun handleAutoCreationTarget(context: Context, projectId: String?, folderId: Long?, companyId: Long?) {
        val drawerItem = DrawerItem.projectsItem()
        if (companyId != null) {
            withContext(mainDispatcher) {
                openCreatedWorkspace(companyId, context)
            }
        } else if (folderId != null) {
            withContext(mainDispatcher) {
                // When `updateFolders` finds nothing, the folder opens with an empty name.
                openFolderRedirect(context, folderId, updateFolders(folderId) ?: ProjectFolder(folderId, ""))
                postFolderSuccess(folderId)
            }
        } else if (projectId != null) {
            // Check whether the automation should open the editor directly
            val pushSettings = Dorderio.pushData?.optJSONObject("templates")
            // If the push data has no "templates" object, this is null. If the key is missing,
            // `optBoolean` gives false. Both cases take the projects-list path.
            val deepLinkEditor = pushSettings?.optBoolean("redirect_automation_to_editor")
            if (deepLinkEditor == true) {
                withContext(backgroundDispatcher) {
                    handleAutoCreationProject(projectId, context, drawerItem)
                }
            } else {
                withContext(backgroundDispatcher) {
                    showCreatedProject(projectId, drawerItem)
                }
            }
        }
    }

    /** Opens the workspace [companyId] the automation created; the reopen screen switches to it. */
    private fun openCreatedWorkspace(companyId: Long, context: Context) {
        // `FLAG_ACTIVITY_NEW_TASK` is needed because the context may not be an activity.
        context.startActivity(
            createIntent(context, AppReopenActivity::class.java, "argCompanyId" to companyId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Shows the projects screen, which lists the project [projectId] the automation created. */
    private fun showCreatedProject(projectId: String, drawerItem: DrawerItem) {
        // The drawer item is posted first, so the projects screen is selected before the delayed
        // success event for the project arrives.
        EventBus.getDefault().post(drawerItem)
        BusEvent("cmdAutomationSuccess", projectId, extra = AutomationType.TEMPLATE).postDelayed()
    }

    suspend fun handleAutoCreationProgress(context: Context?, automationId: String, message: DesignStatusMessage, fromPush: Boolean = false): Boolean {
        // A null result from the dispatcher switch is reported as false.
        return withContextOrNull(mainDispatcher) {
            com.dorderio.app.utilities.handleAutoCreationProgress(message, context, fromPush, automationId)
        } == true
    }

    suspend fun handleAutoCreationStatus(context: Context, data: JSONObject, inForeground: Boolean = true): Boolean {
        return withContextOrNull(mainDispatcher) {
            handleAutoCreationStatusBody(data, context, inForeground)
        } == true
    }

    suspend fun navigateToFolder(context: Context, folderId: Long, automatic: Boolean = false) {
        // Automatic navigation is skipped when the top of the projects folder stack is already the
        // target folder.
        if (automatic) {
            Cache.folderStacks[DrawerItem.projectsItem().screen.toString()]?.let { folderStack ->
                if (folderStack.isNotEmpty()) {
                    // A failed peek counts as having no current folder. Cancellation is rethrown
                    // so that coroutine cancellation still propagates.
                    val currentFolderId = try {
                        folderStack.peek().folderId
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        null
                    }
                    if (currentFolderId == folderId)
                        return
                }
            }
        }

        val folder = updateFolders(folderId) ?: ProjectFolder(folderId, "")
        // The projects stack is replaced with one that holds only the target folder, so back
        // navigation starts from it.
        Stack<ProjectFolder>().apply { push(folder) }.also { stack ->
            Cache.folderStacks[DrawerItem.projectsItem().screen.toString()] = stack
        }

        withContext(dispatcherForNavigation) {
            openFolderRedirect(context, folderId, folder)
        }
    }

    internal suspend fun updateFolders(folderId: Long): ProjectFolder? {
        // `updateFoldersChildren` is always called on the main dispatcher, whatever the caller's
        // context.
        return withContext(mainDispatcher) {
            updateFoldersChildren(folderId)
        }
    }

    /**
     * The default `currentCompany()` is evaluated at each call, not once.
     */
    suspend fun updatePropagationRequests(context: Context?, company: Company? = currentCompany(), andSubscribe: Boolean = false) {
        // Company id 1 is excluded from propagation updates, and without a context there is
        // nothing to update them for.
        if (company != null && company.companyId != 1L && context != null)
            withContextOrNull(ioDispatcher) { com.dorderio.app.utilities.updatePropagationRequests(company, andSubscribe, context) }
    }
}
