package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.utilities.showError
import com.dorderio.core.util.hasActiveView

/**
 * Handles the result of a refresh operation for a page ordering process.
 * Updates the UI based on the success or error state.
 *
 * @param errors The list of any errors encountered during the pages load, errors will be reported.
 * @param reloadFormatNameOnSuccess If `true`, the format name display will be reloaded on success.
 */
fun PageOrder.handleRefreshResult(errors: List<Throwable>, reloadFormatNameOnSuccess: Boolean) {
    // Bail out before touching any view, since the result can arrive after the fragment's view is
    // gone.
    if (!hasActiveView) return  // Check if the fragment or view is still active

    setMainProgressVisibility(View.GONE)

    // Handle errors or successful page load
    if (errors.isNotEmpty()) {
        showError()
    } else if (!isEditorActivity) {
        reloadAndNotify()
    }

    enableDragAndDrop()

    // Add a blank page if necessary
    if (canAddPage()) {
        val page = items.lastOrNull()
        // An empty list gives a null page, whose pageId is not 0, so a blank page is still
        // appended; if the last page already has id 0, no second blank page is added.
        if (page?.pageId != 0L) {
            add(items.size, ProjectPage())
        }
    }

    // Reload format name if requested and no errors
    if (reloadFormatNameOnSuccess && errors.isEmpty()) {
        // Null when currentPosition is outside items, which clears the text.
        pageFormatText.text = items.getOrNull(currentPosition)?.getFormatName(project, addSize = true)
    }
}
