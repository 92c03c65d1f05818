package com.dorderio.core.base

import androidx.fragment.app.Fragment

/** The accent colour of the screen's context, as [Context.accentColor][accentColor]. */
val Fragment.accentColor: Int
    get() = context.accentColor
