/*
 * Shows a toolbar-less container activity whose optional skip button finishes it. When the layout
 * has that button, onCreateView saves its starting top, left and right margins once. Each later
 * window-insets pass rebuilds those margins from the saved values plus the current system insets,
 * so repeated passes never stack offsets.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.setOnApplyWindowInsets

open class SkippableContainerActivity : ContainerActivity() {
    companion object {
        fun onSkipClicked(activity: SkippableContainerActivity, v: View) {
            activity.finish()
        }

        fun onCloseClicked(activity: SkippableContainerActivity, v: View) {
            activity.finish()
        }

        /** Adds the system window insets to the view's original top, left and right margins. */
        fun applyInsetMargins(skipStartMargin: Int, skipEndMargin: Int, skipBottomMargin: Int, v: View, insets: WindowInsetsCompat) {
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                lp.topMargin = insets.systemWindowInsetTop + skipStartMargin
                // Example: a saved left margin of 16 with a 24 left inset gives 40. A second pass
                // with the same insets still gives 40, because the saved value is used, not the
                // current margin.
                lp.leftMargin = insets.systemWindowInsetLeft + skipEndMargin
                lp.rightMargin = insets.systemWindowInsetRight + skipBottomMargin
                v.requestLayout()
                Unit
            }
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        findViewById<View?>(R.id.bSkip)?.let { skip ->
            skip.setOnClickListener { onSkipClicked(this, it) }

            // These values are read before any insets are applied; a button without margin params
            // falls back to 0.
            val skipStartMargin = (skip.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
            val skipEndMargin = (skip.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
            val skipBottomMargin = (skip.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0

            skip.setOnApplyWindowInsets { insets -> applyInsetMargins(skipStartMargin, skipEndMargin, skipBottomMargin, this, insets) }
        }
    }

    override val layoutId: Int
        get() = R.layout.activity_container_with_skip

    /**
     * Final so that subclasses cannot bring the toolbar back.
     */
    final override val toolbarMode get() = ContainerActivity.ToolbarMode.NO_TOOLBAR
}
