package com.dorderio.core.base

import android.view.View
import androidx.annotation.StringRes
import androidx.core.view.WindowInsetsCompat

/**
 * Static entry points for callers that name this class: [ListenerInsetsAdapter] and
 * [PaddingInsetsListener] pass their insets here, and string lookups are offered under it too.
 */
object EnvironmentKt {

    @JvmStatic
    fun getString(@StringRes id: Int): String = getStringRes(id)

    @JvmStatic
    fun formatString(@StringRes id: Int, vararg args: Any?): String = getStringWithArgs(id, *args)

    /**
     * Hands [insets] to [action] for [view].
     */
    @JvmStatic
    fun applyInsetsListener(action: (View, WindowInsetsCompat) -> Unit, view: View, insets: WindowInsetsCompat) =
        action(view, insets)

    /**
     * Pads [view] for the system bars: its start and end get the given paddings plus the side
     * insets, its top [paddingTop] plus the top inset with [consumeTop], and its bottom the bottom
     * inset with [consumeBottom]. Then [callback], if any, gets the insets.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun applyInsetsWithPadding(
        consumeTop: Boolean,
        paddingStart: Int,
        paddingTop: Int,
        paddingEnd: Int,
        consumeBottom: Boolean,
        callback: ((View, WindowInsetsCompat) -> Unit)?,
        view: View,
        insets: WindowInsetsCompat
    ) {
        view.setPaddingRelative(
            paddingStart + insets.systemWindowInsetStart,
            paddingTop + if (consumeTop) insets.systemWindowInsetTop else 0,
            paddingEnd + insets.systemWindowInsetEnd,
            if (consumeBottom) insets.systemWindowInsetBottom else view.paddingBottom
        )

        callback?.invoke(view, insets)
    }
}
