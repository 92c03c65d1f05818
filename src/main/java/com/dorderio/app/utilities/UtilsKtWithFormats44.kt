/*
 * Calls hideProgress on the given ToolbarActivity; callable only from coroutines or suspend
 * functions.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

private suspend fun withFormatsStep4_4(activity: ToolbarActivity) = activity.hideProgress()
