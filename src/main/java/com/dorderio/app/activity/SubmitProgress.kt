/*
 * Shows an indefinite snackbar announcing content creation and fills it with a progress layout.
 * One of its callbacks hands the snackbar view to showProgress, which inflates the progress layout
 * into it and starts it at zero.
 */
package com.dorderio.app.activity

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.AutomationType
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.resolveColor
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.util.parseHtml
import com.google.android.material.snackbar.Snackbar

/**
 * Templates get only the bold title, while other types add a processing line naming the campaign
 * or company, falling back to workspaceId when the name is null.
 */
internal fun TemplateAutomationActivity.showSubmitSnackbar(campaignOrCompanyName: String?): Snackbar =
    showSnackbar(
        parseHtml(
            "<b>${getStringRes(R.string.creating_new_content)}</b>${
                if (getAutomationType() != AutomationType.TEMPLATE)
                    "<br/>" + getStringWithArgs(
                        R.string.processing_s_this_may_take_a_while_please_check_your_notifications_for_progress,
                        campaignOrCompanyName ?: workspaceId
                    )
                else
                    ""
            }"
        )!!,
        Snackbar.LENGTH_INDEFINITE, resolveColor(R.color.gray_themed),
        getStringRes(android.R.string.ok),
        { showProgress(it) },
        {}
    )!!

/**
 * A null or non-ViewGroup view is ignored; otherwise the layout is inflated attached to it.
 */
internal fun TemplateAutomationActivity.showProgress(view: View?) {
    (view as? ViewGroup)?.let { g ->
        g.inflateLayout(
            R.layout.snackbar_progress,
            true
        ).setSnackbarProgress(0)
    }
}
