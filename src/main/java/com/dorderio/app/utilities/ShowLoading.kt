/*
 * Shows the loading progress message on a ToolbarActivity.
 */
package com.dorderio.app.utilities

import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity

fun showLoading(activity: ToolbarActivity) {
    activity.showProgress(R.string.loading)
}
