package com.dorderio.core.util

import com.dorderio.core.base.AppHooks

/** The request code the app starts activities for a result with. */
val requestCode: Int get() = AppHooks.requestCode
