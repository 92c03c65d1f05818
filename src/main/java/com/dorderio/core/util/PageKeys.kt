package com.dorderio.core.util

import androidx.fragment.app.Fragment

/** The key of the section a page fragment shows, passed as its "item" argument (as the templates hub's See all passes it). */
fun Fragment.setKey(key: String?) = ensureArguments().putString("item", key)

/** The key set with [setKey]; null when none was set. */
val Fragment.pageKey: String? get() = arguments?.getString("item")
