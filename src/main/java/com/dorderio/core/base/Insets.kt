package com.dorderio.core.base

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Calls [listener] with this view as receiver each time window insets reach it; the insets pass
 * on unchanged to the view's children.
 */
fun <T : View> T.setOnApplyWindowInsets(listener: T.(WindowInsetsCompat) -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
        listener(insets)
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

fun <T : View> T.setInsetsListener(listener: T.(WindowInsetsCompat) -> Unit) = setOnApplyWindowInsets(listener)

@JvmName("setInsetsListenerWithView")
fun <T : View> T.setInsetsListener(listener: (View, WindowInsetsCompat) -> Unit) =
    setOnApplyWindowInsets { insets -> listener(this, insets) }

fun <T : View> T.setOnApplyNavigationBarInset(listener: T.(WindowInsetsCompat) -> Unit) = setOnApplyWindowInsets(listener)

/**
 * The left or right system inset, whichever is the start side in the app's language.
 */
val WindowInsetsCompat.systemWindowInsetStart: Int
    @Suppress("DEPRECATION")
    get() = if (isLayoutRtl) systemWindowInsetRight else systemWindowInsetLeft

val WindowInsetsCompat.systemWindowInsetEnd: Int
    @Suppress("DEPRECATION")
    get() = if (isLayoutRtl) systemWindowInsetLeft else systemWindowInsetRight

fun systemWindowInsetStart(insets: WindowInsetsCompat): Int = insets.systemWindowInsetStart

/**
 * The left and right system insets together, e.g. a navigation bar at the side in landscape.
 */
@Suppress("DEPRECATION")
fun horizontalSystemInset(insets: WindowInsetsCompat): Int = insets.systemWindowInsetLeft + insets.systemWindowInsetRight

/**
 * Keeps this view's content clear of the system bars: on every insets pass, the chosen sides get
 * their padding from the layout plus the system inset of that side.
 */
private fun View.padForInsets(start: Boolean, top: Boolean, end: Boolean, bottom: Boolean) {
    val initialStart = paddingStart
    val initialTop = paddingTop
    val initialEnd = paddingEnd
    val initialBottom = paddingBottom

    @Suppress("DEPRECATION")
    setOnApplyWindowInsets { insets ->
        setPaddingRelative(
            initialStart + if (start) insets.systemWindowInsetStart else 0,
            initialTop + if (top) insets.systemWindowInsetTop else 0,
            initialEnd + if (end) insets.systemWindowInsetEnd else 0,
            initialBottom + if (bottom) insets.systemWindowInsetBottom else 0
        )
    }
}

/**
 * Pads the sides and the bottom for the system bars, and the top too with [consumeTop].
 */
fun View.applyWindowInsets(consumeTop: Boolean = false) = padForInsets(true, consumeTop, true, true)

@JvmName("applyInsetsOf")
fun View.applyInsets() = padForInsets(true, false, true, true)

fun applyInsets(view: View) = view.applyInsets()

fun View.applyInsetsPadding() = padForInsets(true, false, true, true)

fun View.fitsNavigationBar() = padForInsets(true, false, true, true)

/**
 * Pads the top for the status bar with [top], else the bottom for the navigation bar.
 */
@JvmName("applyVerticalInsetPaddingOf")
fun View.applyVerticalInsetPadding(top: Boolean) = padForInsets(false, top, false, !top)

fun applyVerticalInsetPadding(view: View, top: Boolean) = view.applyVerticalInsetPadding(top)

/**
 * Pads the sides with [horizontal] and the bottom with [bottom].
 */
fun View.addInsetPadding(horizontal: Boolean, bottom: Boolean = true) = padForInsets(horizontal, false, horizontal, bottom)

/**
 * Pads the sides, and the top with [top], else the bottom.
 */
fun applySystemWindowInsets(view: View, top: Boolean) = view.padForInsets(true, top, true, !top)

/**
 * Pads the top for the status bar; with [horizontal] the sides too.
 */
fun View.applyTopInsets(horizontal: Boolean) = padForInsets(horizontal, true, horizontal, false)

/**
 * Pads the bottom, the sides with [horizontal] and the top with [top].
 */
fun View.setupWindowInsets(horizontal: Boolean, top: Boolean) = padForInsets(horizontal, top, horizontal, true)
