/*
 * Prepares the editor once it has loaded. It calls the config repository first. It then sets the
 * enabled state of the layers top-bar action from its feature flag. Finally, if no brand kit fonts
 * exist yet, it fetches Google fonts and shows a toast when that fails.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.editor.isEditorFeatureEnabled
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.showToastOnUiThread
import com.dorderio.businesscards.R
import kotlinx.coroutines.flow.update

private suspend fun DesignEditorActivity.showEditor() {
    configRepository.withConfig()
    // Only the layers action depends on a feature flag, the rest keep their state
    topBarActions.update { actions ->
        actions.map {
            it.copy(
                enabled = when (it.type) {
                    EditorTopBarActionType.LAYERS -> isEditorFeatureEnabled("layers")
                    else -> it.enabled
                }
            )
        }
    }

    // A false result from the fetch means no fonts were added.
    if (Fonts.brandKitFonts.isEmpty()) {
        val fontsAdded = repository.fetchGoogleFonts()

        if (!fontsAdded) {
            // The second toast line depends on connectivity: when online it asks the user to try
            // again soon, and when offline it asks them to check their connection.
            showToastOnUiThread("${getStringRes(R.string.could_not_access_google_fonts)}\n${getStringRes(if (isNetworkAvailable()) R.string.please_try_again_soon else R.string.please_check_your_connection)}")
        }
    }
}
