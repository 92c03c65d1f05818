/*
 * Hides the progress of the context's ToolbarActivity; null when there is none.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.util.toolbarActivity

internal fun Context.hideToolbarActivityProgress(): Boolean? = toolbarActivity()?.hideProgress()
