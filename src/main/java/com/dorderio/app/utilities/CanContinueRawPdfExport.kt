/*
 * Inverts the result of the toolbar activity's goBack() call.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

fun ToolbarActivity.canContinueRawPdfExport() = !goBack()
