/*
 * Shows the main progress indicator, mirroring setProgressGone but with View.VISIBLE.
 */
package com.dorderio.app.utilities

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment

fun Fragment.setProgressVisible() {
    // Fragments that are neither screen type are left untouched.
    when (this) {
        is ScreenFragment -> setMainProgressVisibility(View.VISIBLE)
        is DialogScreenFragment -> setMainProgressVisibility(View.VISIBLE)
    }
}
