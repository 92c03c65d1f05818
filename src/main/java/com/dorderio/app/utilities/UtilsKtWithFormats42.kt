/*
 * Calls hideProgress on the given ToolbarActivity and returns that call's result.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

private suspend fun withFormatsStep4_2(activity: ToolbarActivity) = activity.hideProgress()
