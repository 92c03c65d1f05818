/*
 * Keeps one process-wide websocket connection on which a subscription is sent for each pending
 * design request, and handles the completions that come back. A subscribe call records the
 * listening context and replays any stored completion. It then closes the socket when nothing is
 * pending, resends the list on the existing socket, or opens a new one. A completion cancels its
 * progress notifications and either starts template auto-creation or is stored until the next
 * subscriber. removePendingDesignRequest filters by message type, clears caches and refreshes
 * formats, then closes and resubscribes so the remaining requests go out on a fresh connection.
 */
package com.dorderio.app.network.ws

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleCoroutineScope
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
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.uiDispatcher
import com.dorderio.core.util.warn
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the socket as process-wide state, so every caller of subscribe shares one connection.
 */
object PendingDesignWsPinger {
    /**
     * Job of the last unsubscribe; subscribe and subscribeIfNeeded cancel it so a queued close
     * cannot drop the connection a new subscriber relies on, and onCancel clears it.
     */
    private var subscribeJob: Job? = null

    /** The one connection; null while closed. */
    internal var socket: WebSocketManager? = null

    /** The context of the last subscriber, which receives the completions. */
    var contextRef: WeakReference<Context>? = null

    /**
     * Replaced by resetSocketBuilder after every close, so each new socket gets a new OkHttp
     * client.
     */
    internal var socketBuilder: SocketBuilder = createSocketBuilder()

    /** A completion that arrived while no screen was running; the next subscriber handles it. */
    var completedMessage: DesignStatusMessage? = null

    /** A failed ping is logged; the socket reconnects by itself. */
    @JvmStatic
    fun onPingError(t: Throwable): Any {
        warn(t)
        return Unit
    }

    private fun LifecycleCoroutineScope.handleStatusResponse(listener: Context, status: DesignStatusMessage) {
        launch(ioDispatcher) {
            onPendingDesignRequestCompleted(listener, status)
        }
    }

    suspend fun closeSocket() {
        // Nulling the field makes later sends no-ops and makes the next subscribeSuspending open a
        // new socket instead of reusing this one.
        runOnDispatcher(ioDispatcher) {
            socket?.reset()
            // close() ends the connection with code 1000, a normal closure for the server.
            socket?.close()
            socket = null
            resetSocketBuilder()
        }
    }

    private fun createSocketBuilder(): SocketBuilder {
        val builder = SocketBuilder.forUrl(AppConfig.websocketUrl)
        // OkHttp sends a ping frame at this interval and fails the connection when no pong comes
        // back.
        builder.setPingInterval(30L, TimeUnit.SECONDS)
        return builder
    }

    /**
     * A message with both companyId and campaignId is ignored here. One without companyId cancels
     * its notifications only when getResolvedCompanyId is non-null. For example, companyId null
     * with inForeground false cancels the notifications and stores the message, and the next
     * subscriber replays it with inForeground true.
     */
    suspend fun onPendingDesignRequestCompleted(context: Context, message: DesignStatusMessage, inForeground: Boolean = true) {
        if (message.companyId != null) {
            if (message.campaignId != null) return
        } else {
            message.getResolvedCompanyId()?.let { notificationId ->
                message.folderId?.let { folderId ->
                    TemplateAutomation.progressNotificationBuilders.remove(folderId)
                    withContext(uiDispatcher) {
                        // Uses the last subscriber's context, not the argument, and the folder id
                        // converted to Int as the notification id.
                        contextRef?.get()?.let { NotificationManagerCompat.from(it).cancel(folderId.toInt()) }
                    }
                }

                withContext(defaultDispatcher) {
                    NotificationManagerCompat.from(context).cancel(notificationId)
                }
            }
        }

        // Company messages are acted on even in the background; any other background message waits
        // in completedMessage.
        if (inForeground || message.companyId != null) {
            TemplateAutomation.handleAutoCreationTarget(
                context,
                message.projectId,
                message.folderId,
                message.companyId
            )
        } else {
            completedMessage = message
        }
    }

    /** Every text frame goes to the pending design receiver, which routes it by status. */
    internal fun WebSocketManager.setMessageListener(scope: CoroutineScope) {
        setMessageListener(PendingDesignMessageReceiver(scope))
    }

    /** On every open, including the one after a reconnect, onOpen runs and the subscriptions are sent again. */
    internal fun WebSocketManager.setOnOpenListener(scope: CoroutineScope, onOpen: (suspend () -> Unit)?) =
        apply {
            addEventListener(WebSocketManager.EVENT_OPEN, OnOpenMessageHandler(scope, onOpen))
        }

    /**
     * If the socket is already open no open event will come, so its open listener is removed and
     * onOpen runs at once. The message listener is then bound to this scope and the requests are
     * sent; with no socket, nothing is sent.
     */
    private suspend fun LifecycleCoroutineScope.subscribeSuspending(
        onOpen: (suspend () -> Unit)? = null,
        pendingRequests: List<PendingDesignRequest>?
    ) {
        if (socket?.state == SocketState.OPEN) {
            socket?.removeEventListener(WebSocketManager.EVENT_OPEN)
            onOpen?.invoke()
        }

        socket?.setMessageListener(this)
        subscribeToPendingDesigns(pendingRequests)
    }

    /**
     * Runs in the process lifecycle scope and leaves contextRef unchanged.
     */
    fun subscribe(
        onOpen: (suspend () -> Unit)? = null,
        pendingRequests: List<PendingDesignRequest>?
    ) = with(ProcessLifecycleOwner.get().lifecycleScope) {
        launch {
            subscribeSuspending(
                onOpen,
                pendingRequests
            )
        }
    }

    internal suspend fun subscribeSuspending(listener: Context, force: Boolean = false, onOpen: (suspend () -> Unit)? = null) {
        debug("PendingDesignWsPinger socket subscribe")

        val scope = lifecycleScopeOf(listener)
        // Set first, so completions and the resubscribe in removePendingDesignRequest use this
        // context.
        contextRef = WeakReference(listener)

        // Replayed with the default inForeground of true, then cleared so it is handled once.
        completedMessage?.let {
            withContext(mainDispatcher) { onPendingDesignRequestCompleted(listener, it) }
        }
        completedMessage = null

        val pendingRequests = TemplateAutomation.pendingRequests()

        // With nothing pending and no force, the connection is dropped rather than kept idle.
        if (pendingRequests.isEmpty() && !force) {
            closeSocket()
            return
        }

        val ws = socket
        if (ws != null) {
            // Forced while the socket is not open: listeners are attached and onOpen waits for the
            // next open event instead of running now.
            if (force && ws.state != SocketState.OPEN) {
                socket?.setOnOpenListener(scope, onOpen)
                socket?.setMessageListener(scope)
                return
            }
            // Otherwise the existing socket is reused: onOpen runs and the whole pending list is
            // sent on it.
            withContext(ioDispatcher) {
                onOpen?.invoke()
                subscribeToPendingDesigns(pendingRequests)
            }
            return
        }

        // No socket yet, so openWsSocket creates one bound to this scope and onOpen.
        runOnDispatcher(ioDispatcher) { openWsSocket(scope, onOpen) }
    }

    /**
     * When pendingRequests is null, the list comes from TemplateAutomation; requests whose
     * id is the "###TEMP###" placeholder are never sent.
     */
    internal suspend fun subscribeToPendingDesigns(pendingRequests: List<PendingDesignRequest>? = null) {
        runOnDispatcher(ioDispatcher) {
            (pendingRequests ?: TemplateAutomation.pendingRequests()).forEach { design ->
                if (design.id != PendingDesignRequest.TEMP_MARKER) {
                    val payload = design.buildPayload()
                    debug("Websocket message sent $payload")
                    // Sends nothing when the socket is null.
                    socket?.send(payload)
                }
            }
        }
    }

    fun unsubscribe() {
        debug("PendingDesignWsPinger socket unsubscribe")

        // The close runs in the process scope; a subscribe arriving before it runs cancels it
        // through subscribeJob.
        subscribeJob = ProcessLifecycleOwner.get().lifecycleScope.launchSafely(
            ioDispatcher,
            { closeSocket() },
            onCancel = { subscribeJob = null }
        )
    }

    fun subscribe(listener: Context, force: Boolean = false, onOpen: (suspend () -> Unit)? = null) {
        // Cancels any queued unsubscribe before the listener's own scope starts the work.
        subscribeJob?.cancel(CancellationException("New subscriber $listener"))
        lifecycleScopeOf(listener).launchInScope {
            subscribeSuspending(listener, force, onOpen)
        }
    }

    suspend fun subscribeIfNeeded(listener: Context?) {
        if (listener == null) return
        // Returns for a null context, a context with no toolbar activity, or an activity that is
        // not running.
        val activity = listener.toolbarActivity() ?: return

        if (!activity.running)
            return

        subscribeJob?.cancel(CancellationException("New subscriber $listener"))

        val webSocketManager = socket

        // An active socket whose recorded screen is still running is left alone, so contextRef
        // stays on that screen.
        if (
            webSocketManager != null &&
            webSocketManager.state.isActive() &&
            contextRef?.get()?.toolbarActivity()?.running == true
        ) {
            // Already connected for a running screen
            return
        }

        subscribeSuspending(listener)
    }

    fun resetSocketBuilder() {
        // The old client's pooled connections are evicted in the background before the field
        // points to a new builder.
        socketBuilder.dispose()
        socketBuilder = createSocketBuilder()
    }

    /**
     * Returns false without side effects when the type does not match. A company message needs a
     * type containing "linked_workspace_templates_forced_propagation", and a non-company message
     * with folder and campaign needs one containing "designs_from_campaign_automation"; a null
     * type passes. It also returns false when TemplateAutomation does not remove the request.
     * Example: companyId 5 with type "design_ready" gives false.
     */
    suspend fun removePendingDesignRequest(idToRemove: String, message: DesignStatusMessage, context: Context?): Boolean {
        if (message.companyId != null) {
            val typeName = message.type
            if (typeName != null && !typeName.contains("linked_workspace_templates_forced_propagation")) {
                return false
            }
        } else if (message.folderId != null && message.campaignId != null) {
            val typeName = message.type
            if (typeName != null && !typeName.contains("designs_from_campaign_automation")) {
                return false
            }
        }

        if (!TemplateAutomation.removePendingDesignRequest(idToRemove, message)) {
            return false
        }

        // Drops the cached folder listing so the folder is reloaded with the finished designs.
        if (message.folderId != null) {
            Cache.cachedItems.remove("Folder_" + Screen.USER_PROJECTS.title + "_" +
                userCacheKey() + "_" +
                companyCacheKey() + "_" +
                message.folderId
            )
        }

        val companyId = message.companyId
        var refreshedFormats: Boolean? = null
        var propagationFinished: Boolean? = null

        if (companyId != null && message.campaignId != null) {
            // Formats are looked up under the company id plus the environment suffix.
            val formats = Dorderio.sharedFormatsRepository.loadFormats("$companyId${Cache.environmentSuffix}")

            formats.firstOrNull { it.formatId == message.campaignId }?.let { campaign ->
                campaign.setIndex(null)
                campaign.setUnderReview(false)

                val sectionKey = Screen.TEMPLATES.title + "_" + companyId + "_" + campaign.stringId + "_ALL_FORMATS"
                Cache.formatsByKey.remove(sectionKey)
                Cache.cachedItems.remove(sectionKey)

                campaign.formats.forEach { format ->
                    val formatKey = Screen.TEMPLATES.title + "_" + companyId + "_" + format.stringId
                    Cache.formatsByKey.remove(formatKey)
                    Cache.cachedItems.remove(formatKey)
                }

                // refreshedFormats stays null when the campaign is not in the list, but
                // propagationFinished is still computed.
                delay(3000L)
                refreshedFormats = Dorderio.sharedFormatsRepository.fetchFormats(companyId.toString(), campaign)
            }

            // The matched campaign was just set to not under review, so it counts as finished
            // here.
            propagationFinished = formats.none { it.isUnderReview() }
        } else if (companyId != null) {
            // Launched in the context's lifecycle scope and not awaited, so the removal events
            // below may be posted before it completes.
            lifecycleScopeFor(context).launch {
                Dorderio.sharedRepository.markCompanyAsUnderReview(companyId)
            }
        }

        withContext(uiDispatcher) {
            // Null flags mean the campaign branch did not run or did not find the campaign.
            postRemovalEvents(message, propagationFinished, refreshedFormats)
        }

        withContext(ioDispatcher) {
            // Closing and then resubscribing with the last context sends the remaining requests on
            // a new connection, or leaves the socket closed when none remain.
            closeSocket()
            contextRef?.get()?.let { subscribeSuspending(it) }
        }

        return true
    }
}
