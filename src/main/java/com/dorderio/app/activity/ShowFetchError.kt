/*
 * Handles a failed fetch by hiding progress. It then either shows a status-specific error that
 * closes the activity when dismissed, or reveals the refresh button.
 */
package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.model.AutomationType
import com.dorderio.app.utilities.clearButton
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.businesscards.R
import com.dorderio.core.util.automationTypeName
import kotlin.jvm.internal.Ref

internal fun TemplateAutomationActivity.showFetchError(placeholderResponseStatus: Ref.IntRef, automationType: AutomationType) {
    setProgressVisibility(8)

    // Only 400–402, 404 and 500 get a message key; for example, status 404 yields
    // auto_create_<type name>_404. Any other code takes the refresh path.
    if (placeholderResponseStatus.element in 400..402 || placeholderResponseStatus.element == 404 || placeholderResponseStatus.element == 500) {
        showErrorMessage("auto_create_${automationType.automationTypeName}_${placeholderResponseStatus.element}", whenDismissed = ::finish)
    } else {
        findViewById<View>(R.id.bRefresh)?.visibility = View.VISIBLE
        clearButton()
    }
}
