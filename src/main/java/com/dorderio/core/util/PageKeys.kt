package com.dorderio.core.util

import androidx.fragment.app.Fragment

/** The key of the section a page fragment shows, passed as its "argPageKey" argument. */
fun Fragment.setKey(key: String?) = ensureArguments().putString("argPageKey", key)

/** The key set with [setKey]; null when none was set. */
val Fragment.pageKey: String? get() = arguments?.getString("argPageKey")
