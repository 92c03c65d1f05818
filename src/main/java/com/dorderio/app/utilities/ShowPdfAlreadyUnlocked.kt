/*
 * Shows the already-unlocked string resource as a toast; inline, so expanded at each call.
 */
package com.dorderio.app.utilities

import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.showToastRes

inline fun ToolbarActivity.showPdfAlreadyUnlocked() {
    showToastRes(R.string.this_pdf_is_already_unlocked)
}
