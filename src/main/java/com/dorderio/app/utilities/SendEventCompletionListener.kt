/*
 * Connects a Play Services Task<String> to a suspended caller. On completion the task's result
 * goes to sendEvent, and the waiting continuation resumes with true. Any other failure is logged
 * and resumes it with false. A CancellationException cancels the continuation instead.
 */
package com.dorderio.app.utilities

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import com.dorderio.core.util.logThrowable
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class SendEventCompletionListener(
    private val continuation: CancellableContinuation<Boolean>,
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        val error = try {
            sendEvent(task.result)
            continuation.resume(true)
            null
        } catch (e: Throwable) {
            // Cancellation cancels the continuation instead of being reported, so the continuation
            // is never resumed with false for it.
            if (e is CancellationException) {
                continuation.cancel(e)
                return
            }

            logThrowable(5, e)
            e
        }
        if (error != null)
            continuation.resume(false)
    }
}
