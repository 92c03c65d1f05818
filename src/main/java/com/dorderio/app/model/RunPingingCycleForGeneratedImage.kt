/*
 * Polls a generated page image URL until it responds, recursing once per iteration with a 3-second
 * pause, up to 15 iterations. On iteration 1 or 3 it may ask the repository to regenerate the
 * image, then move the cache entry to the new sized or preview URL. Project.pingStatesCache is the
 * shared stop flag: polling continues only while the current URL maps to true, and a missing or
 * non-true entry makes the cycle return null. The result is true when a ping succeeds, false when
 * the final iteration is reached, and null when stopped.
 */
package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.pingUrl
import com.dorderio.core.util.log
import kotlinx.coroutines.delay

suspend fun runPingingCycleForGeneratedImage(
    project: Project,
    projectPage: ProjectPage,
    desiredSize: String?,
    url: String,
    page: Int,
    iteration: Int,
    alreadyRegenerated: Boolean
): Boolean? {
    log("Check ping cycle: $iteration, image: $url")

    // At iteration 15 the cycle does not ping. It only consumes the cache entry and returns false.
    val maxIterations = 15
    val throttlePingingAfterAttempts = 3
    val interval = 3f

    val updatedUrl: String
    var regeneratedInThisIteration = false

    // For example, iteration 3 with alreadyRegenerated false and the entry true regenerates, while
    // iteration 2 never does. Both cases also require the cache entry to be true.
    val shouldGenerateImage = when (iteration) {
            1 -> project.isOlderThan(projectPage.lastModified, interval) || project.isCreatedWithoutOpening()
            throttlePingingAfterAttempts -> !alreadyRegenerated
            else -> false
        } && Project.pingStatesCache[url] == true

    if (shouldGenerateImage) {
        val newImageUrl = Dorderio.sharedVersionedEndpointsRepository.generateImageOnTheFly(project.encodedId, page, projectPage.pageId)

        updatedUrl = if (newImageUrl == null) {
            url
        } else {
            // Any non-null reply counts as a regeneration, even one that is empty or unchanged, so
            // a later iteration 3 will not request another.
            regeneratedInThisIteration = true
            if (newImageUrl.isEmpty() || newImageUrl == url) {
                url
            } else {
                projectPage.thumbnailUrl = newImageUrl

                // The URL to ping is derived from projectPage after thumbnailUrl is updated,
                // rather than being newImageUrl itself.
                val newImageUrlWithDimensions = if (desiredSize != null) {
                    projectPage.getSizedThumbnailUrl(desiredSize)
                } else {
                    projectPage.getPreviewUrl()
                }

                // Remove the entry for the old URL and put one for the new
                if (Project.pingStatesCache.remove(url) != true)
                    return null

                Project.pingStatesCache[newImageUrlWithDimensions] = true

                newImageUrlWithDimensions
            }
        }
    } else {
        updatedUrl = url
    }

    // On the final iteration this check removes the entry; on earlier iterations it only reads it.
    fun assertSucceeded() = if (iteration == maxIterations)
        Project.pingStatesCache.remove(updatedUrl)
    else
        Project.pingStatesCache[updatedUrl]

    if (assertSucceeded() != true) return null

    if (iteration != maxIterations) {
        if (pingUrl(updatedUrl)) {
            if (Project.pingStatesCache.remove(updatedUrl) == true)
                return true
        } else if (assertSucceeded() == true) {
            delay(3000L)

            // The retry carries the possibly updated URL and the accumulated regeneration flag.
            // For example, a regeneration on iteration 1 makes iteration 3 skip its request.
            return runPingingCycleForGeneratedImage(
                project,
                projectPage,
                desiredSize,
                updatedUrl,
                page,
                iteration + 1,
                alreadyRegenerated || regeneratedInThisIteration
            )
        }
    } else
        return false

    // This is reached when a ping succeeds but the entry was already removed, or when the ping
    // fails and the entry is no longer true.
    return null
}
