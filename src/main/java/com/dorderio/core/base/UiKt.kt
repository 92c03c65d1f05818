/*
 * Top-level UI helpers: shared busy and animating flags, an ease-in-out quadratic curve,
 * back-stack popping that logs failures instead of throwing, and View shake and fade animations.
 * isBusy is true while blocked is set or during popBackStackTransient. resetAnimatingAfter and
 * runDelayed post their work to the main looper.
 */
@file:JvmName("UiKt")

package com.dorderio.core.base

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.fragment.app.FragmentManager
import com.dorderio.core.util.logThrowable
import java.util.concurrent.CancellationException
import kotlin.math.pow

var blocked = false

@JvmField
var animating = false

private var fragmentIncoming = false

val isBusy: Boolean
    get() = blocked || fragmentIncoming

var isAnimating: Boolean
    get() = animating
    set(value) {
        animating = value
    }

const val DEFAULT_DURATION = 200L

/**
 * Quadratic easing on the range 0 to 1: 0.25 gives 2*0.0625 = 0.125, and 0.75 gives 1 - 0.5²/2 =
 * 0.875, symmetric around 0.5.
 */
val Float.easeInOutValue: Float
    get() = if (this < .5f) 2 * this * this else 1 - (-2 * this + 2).pow(2) / 2

fun easeInOutQuad(input: Float): Float = input.easeInOutValue

val isFragmentIncoming: Boolean
    get() = fragmentIncoming

fun resetAnimatingAfter(ms: Long = DEFAULT_DURATION) {
    animating = true
    runDelayed(ms) { animating = false }
}

fun FragmentManager.popBackStackTransient(newFragmentIncoming: Boolean = false) {
    // popBackStackImmediate runs synchronously, so the flag is seen only by code running during
    // the pop and is cleared right after.
    fragmentIncoming = newFragmentIncoming
    popBackStackSafely(null)
    fragmentIncoming = false
}

fun FragmentManager.popBackStackSafely(name: String?) {
    try {
        try {
            // 1 = POP_BACK_STACK_INCLUSIVE
            popBackStackImmediate(name, 1)
        } catch (e: IllegalStateException) {
            // java.util.concurrent.CancellationException extends IllegalStateException, so it is
            // rethrown here rather than logged.
            if (e is CancellationException) throw e
            logThrowable(5, e)
        }
    } catch (e: NullPointerException) {
        logThrowable(6, e)
    }
}

fun View.shakeView(rangePx: Float = 8f.dpToPixels): ObjectAnimator {
    // Starts at the top offset so the first cycle runs from -range to +range. After a one-second
    // delay, each leg takes one second and the motion reverses forever until the returned animator
    // is cancelled.
    translationY = -rangePx
    return ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("translationY", -rangePx, rangePx)).apply {
        interpolator = TimeInterpolator { it.easeInOutValue }
        startDelay = 1000L
        duration = 1000L
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
        start()
    }
}

/**
 * A view that is not yet visible starts from alpha 0, so the fade to 1 can be seen; an already
 * visible view fades from its current alpha. setListener replaces any listener on the view's
 * shared animator.
 */
@JvmOverloads
fun View.animateFadeIn(duration: Int = 400, onStart: (() -> Unit)? = null, onEnd: (() -> Unit)? = null): ViewPropertyAnimator =
    animate()
        .also { if (visibility != View.VISIBLE) alpha = 0f }
        .alpha(1f)
        .setDuration(duration.toLong())
        .setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
                // no op
            }

            override fun onAnimationEnd(animation: Animator) {
                onEnd?.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {
                // no op
            }

            override fun onAnimationStart(animation: Animator) {
                // The view is only made visible once the animation actually starts.
                if (visibility != View.VISIBLE) {
                    alpha = 0f
                    visibility = View.VISIBLE
                }

                onStart?.invoke()
            }
        })

@JvmOverloads
fun View.animateFadeOut(
    duration: Int = 400,
    hidden: Boolean = false,
    onStart: (() -> Unit)? = null,
    onEnd: (() -> Unit)? = null
): ViewPropertyAnimator =
    animate()
        .alpha(0f)
        .setDuration(duration.toLong())
        .setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
                // no op
            }

            override fun onAnimationEnd(animation: Animator) {
                // GONE also frees the view's layout space, while INVISIBLE keeps it.
                visibility = if (hidden) View.GONE else View.INVISIBLE
                onEnd?.invoke()
            }

            override fun onAnimationCancel(animation: Animator) {
                // no op
            }

            override fun onAnimationStart(animation: Animator) {
                onStart?.invoke()
            }
        })

@Suppress("DEPRECATION")
@Deprecated("Unsafe, improper use will cause memory leaks", ReplaceWith("Coroutines with delay"))
fun runDelayed(delay: Long = 0L, action: () -> Unit) {
    // A new main-looper Handler per call runs the action on the main thread after at least delay
    // ms, whatever thread called this; nothing here can cancel it.
    Handler(Looper.getMainLooper()).postDelayed({ action() }, delay)
}
