/*
 * Calls showProgress on the given ToolbarActivity, passing the R.string.processing text resource.
 */
package com.dorderio.app.utilities

import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity

private suspend fun withFormatsStep4_1(activity: ToolbarActivity) { with(activity) { showProgress(R.string.processing) } }
