/*
 * Calls showProgress with R.string.processing on the given ToolbarActivity; callable only from
 * suspend code.
 */
package com.dorderio.app.utilities

import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity

private suspend fun withFormatsStep4_3(activity: ToolbarActivity) { with(activity) { showProgress(R.string.processing) } }
