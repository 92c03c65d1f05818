package com.dorderio.app.utilities

import androidx.fragment.app.Fragment

/** Runs [block] once the host activity's session is refreshed; nothing runs while the fragment is detached. */
fun Fragment.launchWithSession(block: () -> Unit) {
    activity?.withValidSession(block)
}
