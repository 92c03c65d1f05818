/*
 * Tells the user through a toast that the request could not be processed, then calls reloadData.
 */
package com.dorderio.app.fragments.template

import com.dorderio.businesscards.R
import com.dorderio.core.util.showToastResFromFragment

/**
 * Show error message and reload data
 */
private suspend fun GeneratedTemplates.showRequestError() {
    showToastResFromFragment(R.string.we_could_not_process_your_request_at_this_time)
    reloadData()
}
