/*
 * Shows the could_not_fetch_templates string as a toast through the repository's ctx.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.showToast
import com.dorderio.businesscards.R

fun FormatsRepository.notifyTemplatesFetchFailed() {
    ctx.showToast(R.string.could_not_fetch_templates)
}
