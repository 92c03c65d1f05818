package com.dorderio.app.widget

import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.isTablet
import com.dorderio.core.base.isWideScreen

/** The window is at least 840dp wide, as tablets in landscape. */
internal val ToolbarActivity.isWide: Boolean
    get() = isWideScreen

/** The window is less than 480dp high, as phones in landscape. */
internal val ToolbarActivity.isCompact: Boolean
    get() = resources.configuration.screenHeightDp < 480

/** The fragment is shown on a tablet-sized screen. */
internal val Fragment.isLargeScreen: Boolean
    get() = context?.isTablet() == true
