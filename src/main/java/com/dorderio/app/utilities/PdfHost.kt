package com.dorderio.app.utilities

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.core.base.Pager
import java.io.File

/**
 * Every member except getDocument has a default that does nothing or answers false or null, so a
 * host without PDF support only has to supply getDocument.
 */
interface PdfHost {
    fun Pager.onEditorCreate() {}

    fun isPdfAvailable(): Boolean = false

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

    fun isLoading(): Boolean = false

    fun Pager.closeEditor(fromOnDestroy: Boolean) {}

    fun onResume() {}

    /**
     * The file copy and PDF export default to null, so callers must handle a missing result.
     */
    suspend fun Context.copyToFile(
        file: File,
        overwriteExistingFile: Boolean
    ): File? = null

    fun Pager.openProject(project: Project, view: View, via: String) {}

    fun isPendingChanges(): Boolean = false

    fun Pager.onEditorPause() {}

    fun Pager.onPageChanged(page: Int) {}

    suspend fun Context.exportPdf(
        pdf: File,
        password: String,
        project: Project?,
        newPassword: String?,
        setPassword: Boolean,
        unlock: Boolean,
        secure: Boolean,
        flattenAnnotations: Boolean,
        flattenRedactions: Boolean,
        flattenForms: Boolean,
        pages: IntArray?,
        forExport: Boolean,
        forSharing: Boolean,
        forConversion: Boolean,
        forImport: Boolean,
        prefs: SharedPreferences
    ): File? = null

    suspend fun Context.initPspdfKit(blocking: Boolean = false): Boolean = false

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
