package com.dorderio.core.util

import com.dorderio.core.fragment.ScreenFragment

/** The key of the screen a fragment shows. */
val ScreenFragment.screenKey: String? get() = screen?.name
