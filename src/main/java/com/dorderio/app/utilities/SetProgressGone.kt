/*
 * Hides the main progress indicator when the fragment is a ScreenFragment or DialogScreenFragment.
 */
package com.dorderio.app.utilities

import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment

fun Fragment.setProgressGone() {
    // Fragments of any other type fall through the when unchanged.
    when (this) {
        is ScreenFragment -> setMainProgressVisibility(View.GONE)
        is DialogScreenFragment -> setMainProgressVisibility(View.GONE)
    }
}
