/*
 * Holds a single process-wide coroutine Job so other code can cancel or query it.
 */
package com.dorderio.multiplatform.feature.imageAi.vm

import kotlinx.coroutines.Job

object GenerationJobHolder {
    private var job: Job? = null

    fun setJob(newJob: Job?) { job = newJob }
    fun cancelJob()          { job?.cancel() }
    fun isJobActive()        = job?.isActive ?: false
}
