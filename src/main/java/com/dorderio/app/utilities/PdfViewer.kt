package com.dorderio.app.utilities

import android.view.View
import app.pdf.PdfHelperHolder
import com.dorderio.app.Screen
import com.dorderio.app.model.Project
import com.dorderio.businesscards.R
import com.dorderio.core.activity.PagerActivity

/**
 * The PDF side of a pager screen that shows a project: each call goes to the PDF host in use
 * ([PdfHelperHolder.tool]).
 */

/** Sets the PDF editor up in [container] with its panels; [reload] loads the document again. */
fun PagerActivity.loadPdf(
    project: Project,
    reload: Boolean,
    container: Int,
    toolbarCoordinatorId: Int,
    inspectorCoordinatorId: Int,
    formEditingId: Int,
    searchId: Int,
    outlineId: Int,
    pagesId: Int,
    audioId: Int
): Unit = with(PdfHelperHolder.tool) {
    // Without a PDF host the viewer shows a page screen for each page, drawn from the document (ViewerPage).
    if (!isPdfAvailable)
        return repeat(project.pageCount) { addPage(Screen.VIEWER_PAGE) }
    setUpEditor(project, reload, container, toolbarCoordinatorId, inspectorCoordinatorId, formEditingId, searchId, outlineId, pagesId, audioId) {
        it.loadPdf(project, true, container, toolbarCoordinatorId, inspectorCoordinatorId, formEditingId, searchId, outlineId, pagesId, audioId)
    }
}

/** Closes the PDF editor; [fromOnDestroy] when the screen goes away. */
fun PagerActivity.closePdf(fromOnDestroy: Boolean): Unit = with(PdfHelperHolder.tool) { closeEditor(fromOnDestroy) }

/** Brings the PDF editor back after the screen was recreated. */
fun PagerActivity.restorePdfState(): Unit = with(PdfHelperHolder.tool) { onEditorCreate() }

/** Shows [page] in the PDF editor. */
fun PagerActivity.scrollPdfToPage(page: Int): Unit = with(PdfHelperHolder.tool) { onPageChanged(page) }

/** Runs [block] once the PDF editor is ready, so the document it works on is complete. */
fun PagerActivity.ensurePdfSaved(block: () -> Unit): Unit = with(PdfHelperHolder.tool) { runWhenReady(block) }

/** Opens [project] for editing from [view]; [via] names the screen for the usage log. */
fun PagerActivity.editPdf(project: Project, view: View, via: String): Unit = with(PdfHelperHolder.tool) { openProject(project, view, via) }

/** Opens [project] for editing from this screen's content; [via] names the screen for the usage log. */
fun PagerActivity.openPdfEditor(project: Project, via: String): Unit =
    editPdf(project, findViewById(android.R.id.content), via)

fun PagerActivity.hidePdfHints(): Unit = with(PdfHelperHolder.tool) { hideHints() }

fun PagerActivity.hidePdfPageControls(): Unit = with(PdfHelperHolder.tool) { hidePageControls() }

fun PagerActivity.showPdfThumbnails(): Unit = with(PdfHelperHolder.tool) { showThumbnails() }

fun PagerActivity.hidePdfThumbnails(): Unit = with(PdfHelperHolder.tool) { hideThumbnails() }

fun PagerActivity.showPdfLoading(): Unit = with(PdfHelperHolder.tool) { showLoading() }

fun PagerActivity.openPdfSearch(): Unit = with(PdfHelperHolder.tool) { openSearch() }

fun PagerActivity.openPdfMoreOptions(): Unit = with(PdfHelperHolder.tool) { openMoreOptions() }

/** Runs after an export started from this screen has returned. */
fun PagerActivity.afterExport(): Unit = with(PdfHelperHolder.tool) { onExportFinished() }

/** Title of the edit button of a PDF that is edited outside the PDF editor: it is imported first. */
val pdfEditButtonTitle: Int
    get() = R.string.import_and_edit
