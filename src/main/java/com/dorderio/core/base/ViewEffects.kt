package com.dorderio.core.base

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.businesscards.R
import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs

fun View.fadeIn(): ViewPropertyAnimator = animateFadeIn()

fun View.fadeInFor(durationMs: Int): ViewPropertyAnimator = animateFadeIn(durationMs)

/**
 * Fades this view out and leaves it invisible.
 */
fun View.fadeOut(): ViewPropertyAnimator = animateFadeOut()

/**
 * Fades this view out and leaves it invisible, or gone with [gone].
 */
fun View.fadeOutHidden(durationMs: Int, gone: Boolean = false): ViewPropertyAnimator = animateFadeOut(durationMs, gone)

/**
 * Fades this view in from transparent; the started animator is returned so it can be cancelled.
 */
fun View.animateAlpha(): Animator =
    ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f).apply {
        duration = 400L
        start()
    }

/**
 * Fades this view in, if there is one.
 */
fun View?.animateIn() {
    this?.animateFadeIn()
}

/**
 * Moves this view up by [distancePx] and back, again and again, to draw the eye; cancel the
 * returned animator to stop it.
 */
fun View.pulse(distancePx: Float): Animator =
    ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, 0f, -distancePx).apply {
        duration = 600L
        interpolator = AccelerateDecelerateInterpolator()
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
        start()
    }

/**
 * Quadratic ease-in-out of [progress] from 0 to 1.
 */
fun easeInOut(progress: Float): Float = progress.easeInOutValue

/**
 * Hides this view (gone); with [animated] it fades out first.
 */
fun View.hide(animated: Boolean = false) {
    if (animated)
        animateFadeOut(hidden = true)
    else
        visibility = View.GONE
}

/**
 * Counts the app as busy for [durationMs], so taps arriving during a screen change are ignored.
 */
fun blockFor(durationMs: Long = DEFAULT_DURATION) {
    blocked = true
    runAfter(durationMs) { blocked = false }
}

/**
 * Shows the activity's main progress view.
 */
fun Activity.showProgress() {
    val progressMain = findViewById<View>(R.id.progressMain) ?: return

    AppHooks.progressListener?.showProgress(progressMain, true) ?: run { progressMain.visibility = View.VISIBLE }
}

/**
 * Makes the status and navigation bar icons dark on the light theme and light on the dark one.
 */
fun Fragment.updateSystemBars() {
    val window = activity?.window ?: return
    val light = !isDarkTheme(context)

    WindowCompat.getInsetsController(window, window.decorView).apply {
        isAppearanceLightStatusBars = light
        isAppearanceLightNavigationBars = light
    }
}

/**
 * Gives this view the theme's surface colour.
 */
fun View.applySurfaceStyle() = setBackgroundColor(surfaceColorOfView)

/**
 * Keeps this bar clear of the status bar and the side insets.
 */
fun View.applyEnvironment() = applyTopInsets(true)

/**
 * Shows the bar lifted (with its shadow) all the time; false lifts it only while content scrolls
 * under it.
 */
fun AppBarLayout.setAlwaysLifted(lifted: Boolean) {
    isLiftOnScroll = !lifted
    setLifted(lifted)
}

fun AppBarLayout.setLiftOnScroll() {
    isLiftOnScroll = true
}

/**
 * Lets drags scroll the list only in the allowed directions; a drag mostly along a disallowed
 * direction is taken from the list.
 */
fun RecyclerView.setScrollable(canScrollHorizontally: Boolean = true, canScrollVertically: Boolean = true) {
    val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
        private var startX = 0f
        private var startY = 0f

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = e.x
                    startY = e.y
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = abs(e.x - startX)
                    val dy = abs(e.y - startY)

                    if (dx > touchSlop && dx > dy && !canScrollHorizontally || dy > touchSlop && dy > dx && !canScrollVertically)
                        return true
                }
            }

            return false
        }
    })
}
