/*
 * Throttles server downtime reports: a call within the configured interval of the last accepted
 * one returns silently, otherwise the error is logged and posted to the default EventBus on the
 * main dispatcher.
 */
package com.dorderio.app.ui

import com.dorderio.app.model.ServerDowntime
import com.dorderio.core.util.error
import de.greenrobot.event.EventBus
import app.dispatch.CoroutineDispatchers
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.withContext

@Singleton
class GlobalErrorHandlerImpl @Inject constructor(
    @Named("Dispatchers") private val dispatchers: CoroutineDispatchers,
    private val serverErrorDialogIntervalMillis: Long,
): GlobalErrorHandler {

    private var lastErrorDialogTime: Long = 0

    override suspend fun handleServerStatusError(error: ServerDowntime) {
        val currentTime = System.currentTimeMillis()
        // Check and update share one lock so two concurrent calls cannot both pass. With a 30000
        // ms interval, calls at T and T+30000 post; one at T+10000 returns.
        synchronized(this) {
            if (currentTime - lastErrorDialogTime < serverErrorDialogIntervalMillis) {
                return
            }
            lastErrorDialogTime = currentTime
        }

        error(Exception("Unexpected Acme platform status ${error.responseStatusCode}, status timestamp ${error.responseTimestamp}"))

        withContext(dispatchers.main) {
            EventBus.getDefault().post(error)
        }
    }
}
