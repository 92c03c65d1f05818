/*
 * A progress bar whose indeterminate drawable is an animated vector created from the resource id
 * held in AppHooks.navigationBarHeight, and which restarts itself each time a run ends. Every
 * constructor calls applyIndeterminateAnimation with its context. That call installs the drawable,
 * clears its tint and registers a loop callback through startLooping. The callbacks hold the view
 * weakly and post the restart to its next animation frame, so once the view is collected the loop
 * stops. Errors while starting or registering are logged at level 6 instead of thrown, except
 * cancellation.
 */
package com.dorderio.core.view

import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.dorderio.core.base.AppHooks
import com.dorderio.core.util.logThrowable
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

open class AnimatedVectorProgressBar : ProgressBar {
    constructor(context: Context) : super(context) {
        applyIndeterminateAnimation(this, context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyIndeterminateAnimation(this, context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        applyIndeterminateAnimation(this, context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        applyIndeterminateAnimation(this, context)
    }

    companion object {
        /**
         * Registered on compat drawables; the weak reference lets the view be collected even
         * though the drawable keeps this callback.
         */
        class LoopAnimationCallback(private val reference: WeakReference<View>) :
            Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                // With no view left nothing is posted and the loop ends; posting moves the restart
                // out of the end callback to the next frame.
                reference.get()?.postOnAnimation {
                    startDrawableAnimation(drawable)
                }
            }

            companion object {
                fun startDrawableAnimation(drawable: Drawable?) {
                    try {
                        (drawable as? Animatable)?.start()
                    } catch (t: Throwable) {
                        // Cancellation still propagates; any other failure to start is only
                        // logged.
                        if (t is CancellationException) throw t
                        logThrowable(6, t)
                    }
                }

                /**
                 * Has the same effect as startDrawableAnimation.
                 */
                fun restartAnimation(drawable: Drawable?) {
                    startDrawableAnimation(drawable)
                }
            }
        }

        /**
         * Behaves the same as LoopAnimationCallback but is used for drawables that are not
         * AnimatedVectorDrawableCompat, registered through the static compat helper.
         */
        class LoopAnimationCallbackAlt(private val reference: WeakReference<View>) :
            Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                reference.get()?.postOnAnimation {
                    startDrawableAnimation(drawable)
                }
            }

            companion object {
                private fun startDrawableAnimation(drawable: Drawable?) {
                    try {
                        (drawable as? Animatable)?.start()
                    } catch (t: Throwable) {
                        if (t is CancellationException) throw t
                        logThrowable(6, t)
                    }
                }
            }
        }

        /**
         * Only registers a loop callback and does not start the animation; it returns the drawable
         * as Animatable, or null when it is not animatable, in which case nothing is registered.
         */
        fun startLooping(drawable: Drawable, view: View) =
            (drawable as? Animatable)
                ?.also {
                    try {
                        val reference = WeakReference(view)
                        val avd = drawable as? AnimatedVectorDrawableCompat

                        // Compat instances take the callback directly; any other drawable goes
                        // through the static helper.
                        if (avd != null) {
                            avd.registerAnimationCallback(LoopAnimationCallback(reference))
                        } else {
                            AnimatedVectorDrawableCompat.registerAnimationCallback(
                                drawable,
                                LoopAnimationCallbackAlt(reference)
                            )
                        }
                    } catch (t: Throwable) {
                        if (t is CancellationException) throw t
                        logThrowable(6, t)
                    }
                }

        /**
         * Gives null and registers nothing when the view or its drawable is null.
         */
        fun startLoopingImageView(imageView: ImageView?) =
            imageView?.drawable?.let {
                startLooping(it, imageView)
            }

        /**
         * Zero means no resource, so the bar keeps its current drawable; create itself may also
         * return null.
         */
        fun loadIndeterminateDrawable(context: Context): AnimatedVectorDrawableCompat? =
            if (AppHooks.navigationBarHeight != 0)
                AnimatedVectorDrawableCompat.create(context, AppHooks.navigationBarHeight)
            else
                null

        /**
         * With a context it installs a freshly created drawable; without one it loops whatever
         * indeterminate drawable the bar already has.
         */
        fun applyIndeterminateAnimation(
            bar: android.widget.ProgressBar,
            context: Context? = null
        ) {
            if (context != null) {
                loadIndeterminateDrawable(context)?.let {
                    bar.indeterminateDrawable = it
                    // The tint is cleared so the vector keeps its own colors instead of the bar's
                    // indeterminate tint.
                    bar.indeterminateTintList = null
                    startLooping(it, bar)
                }
            } else {
                bar.indeterminateDrawable?.let {
                    startLooping(it, bar)
                }
            }
        }
    }
}
