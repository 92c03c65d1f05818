package com.dorderio.app.network.ws

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.DesignStatusMessage
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.companyCacheKey
import com.dorderio.app.utilities.userCacheKey
import com.dorderio.core.util.debug
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.lifecycleScopeFor
import com.dorderio.core.util.lifecycleScopeOf
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.runOnDispatcher
import com.dorderio.core.util.toolbarActivityOf
import com.dorderio.core.util.uiDispatcher
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object PendingDesignWsPinger {
    private var subscribeJob: Job? = null
    private var webSocketManager: WebSocketManager? = null
    private var contextRef: WeakReference<Context>? = null
    private var socketBuilder: SocketBuilder = createSocketBuilder()
    var completedMessage: DesignStatusMessage? = null

    private suspend fun closeSocket() {
        runOnDispatcher(ioDispatcher) {
            webSocketManager?.reset()
            // close() ends the connection with code 1000, a normal closure for the server.
            webSocketManager?.close()
            webSocketManager = null
            // A fresh builder is made after every close so the next connection does not reuse the
            // disposed one.
            resetSocketBuilder()
        }
    }

    private fun createSocketBuilder(): SocketBuilder {
        val builder = SocketBuilder.forUrl(AppConfig.websocketUrl)
        // Pings every 30 seconds keep idle connections from being dropped while waiting for a
        // design to finish.
        builder.setPingInterval(30L, TimeUnit.SECONDS)
        return builder
    }

    suspend fun onPendingDesignRequestCompleted(context: Context, message: DesignStatusMessage, inForeground: Boolean = true) {
        if (message.company != null) {
            // Company messages that name a campaign skip both notification cleanup and auto
            // creation handling.
            if (message.campaign != null) return
        } else {
            // The folder notification is cancelled through the last subscribed context, using the
            // folder id narrowed to Int as the notification id.
            message.resolvedCompanyId?.let { notificationId ->
                message.folder?.let { folderId ->
                    TemplateAutomation.progressNotificationBuilders.remove(folderId)
                    withContext(uiDispatcher) {
                        contextRef?.get()?.let { NotificationManagerCompat.from(it).cancel(folderId.toInt()) }
                    }
                }

                withContext(defaultDispatcher) {
                    NotificationManagerCompat.from(context).cancel(notificationId)
                }
            }
        }

        // Company messages are always handled immediately; others wait in completedMessage until
        // the next subscribe if the app is in the background.
        if (inForeground || message.company != null) {
            TemplateAutomation.handleAutoCreationTarget(
                context,
                message.project,
                message.folder,
                message.company
            )
        } else {
            completedMessage = message
        }
    }

    private fun WebSocketManager.setMessageListener(scope: CoroutineScope) {
        setMessageListener { text ->
            scope.launch(ioDispatcher) {
                val message = DesignStatusMessage.fromJson(text) ?: return@launch
                val context = contextRef?.get()
                // The raw text is passed as the id to remove; completion handling runs only when
                // the request was actually pending and a context is still reachable.
                if (removePendingDesignRequest(text, message, context) && context != null) {
                    onPendingDesignRequestCompleted(context, message, toolbarActivityOf(context)?.running == true)
                }
            }
        }
    }

    private fun WebSocketManager.setOnOpenListener(scope: CoroutineScope, onOpen: (suspend () -> Unit)?) =
        apply {
            addEventListener("open") {
                scope.launch(ioDispatcher) {
                    onOpen?.invoke()
                    subscribeToPendingDesigns()
                }
            }
        }

    private suspend fun subscribeSuspending(listener: Context, force: Boolean = false, onOpen: (suspend () -> Unit)? = null) {
        debug("PendingDesignWsPinger socket subscribe")

        val scope = lifecycleScopeOf(listener)
        contextRef = WeakReference(listener)

        // A completion that arrived while the screen was not running is delivered now, on the main
        // dispatcher, to the new listener, then cleared so it is handled once.
        completedMessage?.let {
            withContext(mainDispatcher) { onPendingDesignRequestCompleted(listener, it) }
        }
        completedMessage = null

        val pendingRequests = TemplateAutomation.pendingRequests()

        // With nothing pending the socket is closed unless the caller forces it open, for example
        // to send its own message from onOpen.
        if (pendingRequests.isEmpty() && !force) {
            closeSocket()
            return
        }

        val ws = webSocketManager
        if (ws != null) {
            // With force set and a socket not yet open, listeners are reattached so the
            // subscription is sent from the open event instead of being sent on a socket that
            // cannot deliver it.
            if (force && ws.state != SocketState.OPEN) {
                webSocketManager?.setOnOpenListener(scope, onOpen)
                webSocketManager?.setMessageListener(scope)
                return
            }
            withContext(ioDispatcher) {
                onOpen?.invoke()
                subscribeToPendingDesigns(pendingRequests)
            }
            return
        }

        openWsSocket(scope, onOpen)
    }

    private suspend fun openWsSocket(scope: CoroutineScope, onOpen: (suspend () -> Unit)?): WebSocketManager =
        runOnDispatcher(ioDispatcher) {
            socketBuilder
                .newSocket()
                .setOnOpenListener(scope, onOpen)
                .apply {
                    // The message listener is set right after connect; messages received before it
                    // is attached are not handled.
                    open()
                    setMessageListener(scope)
                }
                .also { webSocketManager = it }
        }

    private suspend fun subscribeToPendingDesigns(pendingRequests: List<PendingDesignRequest>? = null) {
        runOnDispatcher(ioDispatcher) {
            (pendingRequests ?: TemplateAutomation.pendingRequests()).forEach { request ->
                webSocketManager?.send(request.subscriptionMessage)
            }
        }
    }

    fun unsubscribe() {
        debug("PendingDesignWsPinger socket unsubscribe")

        // Closing runs in the process scope so it outlives the screen; the job is kept so a later
        // subscribe can cancel a pending close.
        subscribeJob = ProcessLifecycleOwner.get().lifecycleScope.launchSafely(
            ioDispatcher,
            { closeSocket() },
            onCancel = { subscribeJob = null }
        )
    }

    fun subscribe(listener: Context, force: Boolean = false, onOpen: (suspend () -> Unit)? = null) {
        // Cancels any pending close from unsubscribe so it cannot tear down the socket this call
        // is about to use.
        subscribeJob?.cancel(CancellationException("New subscriber $listener"))
        lifecycleScopeOf(listener).launchInScope {
            subscribeSuspending(listener, force, onOpen)
        }
    }

    suspend fun subscribeIfNeeded(listener: Context?) {
        if (listener == null) return
        val activity = toolbarActivityOf(listener) ?: return

        if (!activity.running)
            return

        subscribeJob?.cancel(CancellationException("New subscriber $listener"))

        val webSocketManager = webSocketManager

        // Skips reconnecting only when the socket is active and the context it was opened for
        // still belongs to a running screen.
        if (
            webSocketManager != null &&
            webSocketManager.state?.isActive() == true &&
            contextRef?.get()?.let { toolbarActivityOf(it) }?.running == true
        ) {
            // Already connected for a running screen
            return
        }

        subscribeSuspending(listener)
    }

    fun resetSocketBuilder() {
        socketBuilder.dispose()
        socketBuilder = createSocketBuilder()
    }

    suspend fun removePendingDesignRequest(idToRemove: String, message: DesignStatusMessage, context: Context?): Boolean {
        if (message.company != null) {
            val typeName = message.typeName
            // Company messages count only for the forced propagation type; a message with no type
            // name is still accepted.
            if (typeName != null && !typeName.contains("linked_workspace_templates_forced_propagation")) {
                return false
            }
        } else if (message.folder != null && message.campaign != null) {
            val typeName = message.typeName
            // Folder messages tied to a campaign count only for the campaign automation type; a
            // null type name passes through.
            if (typeName != null && !typeName.contains("designs_from_campaign_automation")) {
                return false
            }
        }

        if (!TemplateAutomation.removePendingDesignRequest(idToRemove, message)) {
            return false
        }

        if (message.folder != null) {
            Cache.cachedItems.remove("Folder_" + Screen.USER_PROJECTS.getTitle() + "_" +
                userCacheKey() + "_" +
                companyCacheKey() + "_" +
                message.folder
            )
        }

        val companyId = message.company
        var refreshedFormats: Boolean? = null
        var propagationFinished: Boolean? = null

        if (companyId != null && message.campaign != null) {
            val formats = Dorderio.sharedFormatsRepository.loadFormats("$companyId${Cache.environmentSuffix}")

            formats.firstOrNull { it.formatId == message.campaign }?.let { campaign ->
                campaign.index = null
                campaign.isUnderReview = false

                val sectionKey = Screen.TEMPLATES.getTitle() + "_" + companyId + "_" + campaign.stringId + "_ALL_FORMATS"
                Cache.formatsByKey.remove(sectionKey)
                Cache.cachedItems.remove(sectionKey)

                campaign.formats.forEach { format ->
                    val formatKey = Screen.TEMPLATES.getTitle() + "_" + companyId + "_" + format.stringId
                    Cache.formatsByKey.remove(formatKey)
                    Cache.cachedItems.remove(formatKey)
                }

                // Waits three seconds before refetching the section so the server has time to
                // finish the propagation; the caches for the campaign and each of its formats are
                // cleared first so the refetch is not served from them.
                delay(3000L)
                refreshedFormats = Dorderio.sharedFormatsRepository.fetchFormatSection(companyId.toString(), campaign)
            }

            // Propagation counts as finished only when no format in the loaded list is still under
            // review.
            propagationFinished = formats.none { it.isUnderReview }
        } else if (companyId != null) {
            lifecycleScopeFor(context).launch {
                Dorderio.sharedCompaniesRepository.markCompanyAsUnderReview(companyId)
            }
        }

        withContext(uiDispatcher) {
            TemplateAutomation.notifyPendingDesignRequestRemoved(message, propagationFinished, refreshedFormats)
        }

        // After a request completes the socket is closed and, if the last context is still alive,
        // subscribeSuspending reopens it only when other requests remain pending.
        withContext(ioDispatcher) {
            closeSocket()
            contextRef?.get()?.let { subscribeSuspending(it) }
        }

        return true
    }
}
