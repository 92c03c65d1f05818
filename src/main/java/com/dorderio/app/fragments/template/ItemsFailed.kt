/*
 * Handles an item failure by showing an error toast, then reloading the items.
 */
package com.dorderio.app.fragments.template

import com.dorderio.businesscards.R
import com.dorderio.core.util.showToastResFromFragment

internal fun GeneratedTemplates.onItemsFailed() {
    showToastResFromFragment(R.string.we_could_not_process_your_request_at_this_time)
    reloadItems()
}
