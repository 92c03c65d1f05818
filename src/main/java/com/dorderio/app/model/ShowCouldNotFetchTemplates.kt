/*
 * Shows the could-not-fetch-templates toast using the repository's context.
 */
package com.dorderio.app.model

import com.dorderio.app.utilities.showToast
import com.dorderio.businesscards.R

fun FormatsRepository.showCouldNotFetchTemplates() =
    showToast(ctx, R.string.could_not_fetch_templates)
