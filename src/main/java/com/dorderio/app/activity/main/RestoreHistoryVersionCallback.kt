/*
 * Asks the user whether to restore or discard a stored history version of the page, after the
 * activity prepares for the restore. Restore sets the latest stored version one above the current
 * version, sends the SVG to the web view's history restore, and saves that number under a prefs
 * key for each page. Discard drops the page changes, deletes the cached SVG on a background
 * dispatcher, and removes that prefs key. If showAlert returns null, the page id is not recorded
 * as prompted.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.utilities.test.editor
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.putValue
import com.dorderio.core.base.removeValue
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.info
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.warn
import kotlinx.coroutines.launch
import org.json.JSONObject

suspend fun DesignEditorActivity.restoreHistoryVersionCallback(
    version: Int,
    activity: DesignEditorActivity,
    svg: String,
    page: ProjectPage
) {
    DesignEditorActivity.prepareForRestore(this)

    alertCompat(this, R.string.this_design_has_unsaved_changes_from_the_last_time_you_worked_on_it_etc, R.string.restore_previous_changes_q) {
        positiveButton(R.string.restore_changes) {
            info("Restoring version $version")
            activity.latestVersionStored = DesignEditorActivity.currentVersion(activity) + 1
            // JSONObject.quote wraps the SVG in a quoted, escaped string literal, so it can be
            // passed as a JS argument.
            currentWebView()?.callJs("history", "restore", JSONObject.quote(svg))
            putValue(userPrefs(), "prefsKeyLatestVersionStoredForId_" + page.id(), activity.latestVersionStored)
        }
        negativeButton(R.string.discard) {
            warn("User requested to discard version $version")
            DesignEditorActivity.discardPageChanges(activity, page, true)
            activity.lifecycleScope.launch(backgroundDispatcher()) { deletePageCallback(page) }
            removeValue(userPrefs(), "prefsKeyLatestVersionStoredForId_" + page.id())
        }
    }.showAlert(editor.button.restore.key, editor.button.discard.key)?.let {
        restorePromptedPageIds.add(page.id())
    }
}
