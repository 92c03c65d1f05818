/*
 * Shows a toast saying there are no placeholders yet, then closes the activity.
 */
package com.dorderio.app.activity

import com.dorderio.businesscards.R
import com.dorderio.core.util.showToast

private fun TemplateAutomationActivity.showNoPlaceholders() {
    showToast(R.string.no_placeholders_yet)
    finish()
}
