package com.dorderio.app.activity.main

import androidx.fragment.app.Fragment
import com.dorderio.app.model.Project
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.ProjectActionHandlerV
import com.dorderio.app.utilities.sizeInMb
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.runOnMain
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.roundToLong
import com.dorderio.core.util.ref

class Projects : Fragment() {
    private fun duplicateProject(project: VideoProject, position: Int) {
        doAsync {
            val error: Throwable? = try {
                val copy = VideoProject()
                copy.updateTitle(
                    if (project.title.startsWith(project.defaultTitle))
                        copy.defaultTitle
                    else
                        // Drop a trailing "-<number>" suffix so copies don't stack numbers
                        project.title.let { if (Regex(".+?-[0-9]+").matches(it)) it.substringBeforeLast('-') else it }
                )
                copy.lastModifiedMs = project.lastModifiedMs
                copy.version = project.version

                // Copy every rendered video file of the source project over to the duplicate
                for (extension in ProjectActionHandlerV.videoExtensions.values.toSet()) {
                    // The fragment can be gone while this runs in the background; the task then
                    // ends without saving or adding the copy.
                    val activity = ref.get()?.activity ?: return@doAsync
                    if (project.hasVideoFile(activity, extension)) {
                        val videoFile = project.videoFile(ref.get()?.activity ?: return@doAsync, extension)
                        val copyFile = copy.videoFile(ref.get()?.activity ?: return@doAsync, extension)
                        // Overwrite is on, so a file already at the copy's path is replaced rather
                        // than failing the duplicate.
                        videoFile.copyTo(copyFile, true)
                        // Keeps the copied video's timestamp equal to the source's, matching the
                        // copied lastModifiedMs.
                        copyFile.setLastModified(videoFile.lastModified())
                    }
                }

                // Each part is cloned so edits to the duplicate don't change the source project's
                // parts.
                copy.parts = project.parts.map { it.clone() }

                copy.thumbnailContent = project.thumbnailContent

                // Saved without a new timestamp so the copy keeps the source's modification time.
                copy.save(includeTimeStamp = false)

                runOnMain { add(position, copy) }
                null
            } catch (e: CancellationException) {
                // Rethrown so a cancelled task stops instead of being reported as a failed
                // duplicate.
                throw e
            } catch (t: Throwable) {
                logThrowable(6, t)
                t
            }

            if (error != null) runOnMain { errorAlert(error) }
        }
    }

    private suspend fun reportPdfView(project: Project) {
        val sizeMb = try {
            File(project.filePath).sizeInMb().roundToLong()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logThrowable(6, t)
            -1L
        }
        Analytics.logEvent(
            "View PDF",
            mapOf(
                "via" to via,
                "pages" to project.pageCount.toString(),
                "size_mb" to sizeMb.toString()
            )
        )
    }
}
