/*
 * Waits on the event bus for the result of a page selection, then starts the matching export
 * service. An instance is created only by start, which registers it, and it unregisters itself on
 * the first matching selected or cancelled event. The activity is held through a WeakReference, so
 * this handler does not keep it from being collected. If the activity is already gone when the
 * result arrives, nothing is started.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Project
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.network.PdfExportService
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.startServiceCompat
import java.lang.ref.WeakReference

class ProjectExportHandler private constructor(activity: ToolbarActivity, val project: Project, val url: String, val format: ExportFormat) {

    val activityRef = WeakReference(activity)

    fun onEventMainThread(event: BusEvent) {
        // && binds tighter than ||. So this branch matches either a page selection tagged with
        // this url or a share-love event whose count equals project.hashCode().
        if (event.command == "cmdPagesSelected" && event.text == url || event.command == "cmdNotifySharedLove" && event.count == project.hashCode()) {
            unregisterEventBus()

            // An empty page array is treated as a cancelled request and only shows a toast.
            val pages = event.data as IntArray

            activityRef.get()?.let { activity ->
                if (pages.isEmpty())
                    activity.showToastRes(R.string.request_cancelled)
                else {
                    if (project.isPdf) {
                        activity.startServiceCompat(PdfExportService.createIntent(activity, project, url, project.title, format, pages))
                    } else {
                        // Uses the ExportFormat name up to its first underscore, so SMALL_PDF
                        // gives SMALL. valueOf throws if no Format constant has that name.
                        val f = Format.valueOf(format.name.substringBefore('_'))

                        // pdf is set only for SMALL_PDF and pdfPrint only for PDF.
                        activity.startServiceCompat(DownloadProjectService.withRenderOptions(
                            DownloadProjectService.createIntent(
                                activity,
                                project, f, f.extension,
                                false,
                                pages
                            ),
                            pdf = format == ExportFormat.SMALL_PDF,
                            pdfPrint = format == ExportFormat.PDF
                        ))
                    }
                }
            }
        } else if (event.command == "cmdPagesSelectionCancelled" && event.text == url || event.command == "cmdShareLoveCancelled" && event.count == project.hashCode()) {
            // Cancellation events only unregister the handler, and no service is started.
            unregisterEventBus()
        }
    }

    companion object {
        fun start(activity: ToolbarActivity, project: Project, url: String, format: ExportFormat) {
            registerEventBus(ProjectExportHandler(activity, project, url, format))
        }
    }
}
