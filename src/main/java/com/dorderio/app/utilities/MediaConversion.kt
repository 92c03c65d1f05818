package com.dorderio.app.utilities

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

/**
 * The local media conversions that are running (a picked file being made into a project's part).
 * Their progress dialog stops them all through [cancel] when the user dismisses it.
 */
object MediaConversion {
    private val running: MutableSet<Job> = ConcurrentHashMap.newKeySet()

    /** Registers [job] as a running conversion until it completes. */
    fun track(job: Job): Job {
        running.add(job)
        job.invokeOnCompletion { running.remove(job) }
        return job
    }

    /** Cancels every conversion that is running. */
    fun cancel() {
        running.toList().forEach { it.cancel() }
    }
}
