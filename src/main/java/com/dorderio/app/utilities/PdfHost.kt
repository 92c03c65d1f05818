package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.core.base.Pager
import java.io.File

/**
 * Members other than getDocument, initPspdfKit, copyToFile and exportPdf have defaults that do nothing or answer false or null, so a
 * host without PDF support supplies only those four.
 */
interface PdfHost {
    fun Pager.onEditorCreate() {}

    val isEnabled: Boolean get() = false

    val isPdfAvailable: Boolean get() = false

    fun <T : Pager> T.setUpEditor(
        project: Project,
        documentDirty: Boolean,
        container: Int,
        toolbarCoordinatorId: Int,
        inspectorCoordinatorId: Int,
        formEditingId: Int,
        searchId: Int,
        outlineId: Int,
        pagesId: Int,
        audioId: Int,
        reload: (T) -> Unit
    ) {}

    /**
     * This default never initializes anything and always returns false. It calls the callback with
     * true only when executeCallbackIfAlreadyInitialized is set.
     */
    fun Context.ensureInitialized(
        executeCallbackIfAlreadyInitialized: Boolean,
        callback: (Boolean) -> Unit
    ): Boolean {
        if (executeCallbackIfAlreadyInitialized) {
            callback(true)
        }
        return false
    }

    fun hasHadSuccessfulLaunchAttempt(): Boolean = false

    val isLoading: Boolean get() = false

    fun Pager.closeEditor(fromOnDestroy: Boolean) {}

    fun onResume() {}

    fun Pager.openProject(project: Project, view: View, via: String) {}

    val hasPendingChanges: Boolean get() = false

    fun Pager.onEditorPause() {}

    fun Pager.onPageChanged(page: Int) {}

    suspend fun initPspdfKit(context: Context, publicAndroidForms: Boolean): Boolean?

    /** The file copy and PDF export give null when the tool cannot make them. */
    suspend fun copyToFile(context: Context, pdf: File, includeBookmarks: Boolean): File?

    suspend fun exportPdf(
        context: Context,
        tempPdf: File,
        exportTempPdf: String,
        exportProject: Project?,
        exportPassword: String?,
        secure: Boolean,
        vectorize: Boolean,
        flattenAnnotations: Boolean,
        flattenRedactions: Boolean,
        flattenForms: Boolean,
        forConversion: Boolean,
        pages: IntArray?,
        userPageSizeMatchesProject: Boolean,
        usesCancellationSignal: Boolean,
        showErrors: Boolean,
        filLCompletely: Boolean,
        sharedPreferences: SharedPreferences
    ): File?

    suspend fun Context.getDocument(
        pdf: File,
        password: String,
        forEditing: Boolean = false
    ): PdfDocument

    fun Pager.isReady(): Boolean = false

    fun View.loadPage(project: Project, page: Int, progress: View?) {}

    /**
     * By default the callback runs immediately on the calling thread, even though isReady()
     * defaults to false.
     */
    fun Pager.runWhenReady(callback: () -> Unit) {
        callback()
    }

    fun Pager.onEditorDestroy() {}

    /** Hides the hints the PDF editor shows over the document. */
    fun Pager.hideHints() {}

    /** Hides the PDF editor's own page controls. */
    fun Pager.hidePageControls() {}

    /** Shows the PDF editor's page thumbnails. */
    fun Pager.showThumbnails() {}

    fun Pager.hideThumbnails() {}

    /** Shows that the PDF editor is loading the document. */
    fun Pager.showLoading() {}

    /** Opens the PDF editor's text search. */
    fun Pager.openSearch() {}

    /** Opens the PDF editor's menu of further actions. */
    fun Pager.openMoreOptions() {}

    /** Lets the PDF editor pick up what an export changed in the document. */
    fun Pager.onExportFinished() {}
}
