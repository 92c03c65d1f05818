/*
 * Declares a handler contract in which only validateQuery and isRunning have defaults, both false,
 * so an implementation that keeps them rejects every query and reports that it is not running.
 */
package app.imagegen

import com.dorderio.multiplatform.feature.core.model.UsageMode

interface ActionHandler {
    suspend fun validateQuery(query: String): Boolean = false
    fun cacheImage(imageUrl: String, requestBody: String)
    fun canRegenerate(): Boolean
    fun regenerate(regenerate: Boolean)

    suspend fun retryOnError(requestBody: String, imageUrl: String, errorCode: Int?): Boolean
    fun retry()
    val isRunning: Boolean get() = false

    fun cancel()

    fun clear()

    fun logUsage(
        imageUrl: String?,
        thumbUrl: String?,
        width: Int?,
        height: Int?,
        mode: UsageMode
    )
}
