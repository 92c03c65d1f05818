package com.dorderio.core.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.findActivity
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.runDelayed
import java.util.concurrent.CancellationException
import kotlin.math.min

/**
 * Cancels toasts displayed from the given [Fragment] and performs an action [andDo] on completion of cancellation. If
 * the [Fragment] is not attached to an activity, [andDo] is invoked right away.
 */
fun Fragment.cancelToastsFromFragment(andDo: (() -> Unit)? = null) =
    activity?.cancelToastsOnUiThread(andDo) ?: andDo?.invoke()

/**
 * Cancels every tracked toast under the tracker lock on the UI thread, then runs andDo afterwards,
 * even when a cancel call throws.
 */
fun Context.cancelToastsOnUiThread(andDo: (() -> Unit)? = null) {
    runOnUiThread {
        synchronized(ToastTracker) {
            for (toast in ToastTracker.currentToasts)
                try {
                    toast.cancel()
                } catch (e: Throwable) {
                    // Coroutine cancellation must keep propagating; any other failure is only
                    // logged so the remaining toasts still get cancelled.
                    if (e is CancellationException) throw e
                    logThrowable(6, e)
                }

            // Clearing after the loop avoids changing the set while it is being iterated.
            ToastTracker.currentToasts.clear()
        }

        andDo?.invoke()
    }
}

fun Fragment.showToastFromFragment(message: CharSequence?) = activity?.showToastOnUiThread(message)

fun Fragment.showToastResFromFragment(@StringRes messageId: Int?) = showToastFromFragment(messageId?.getStringRes())

fun Context?.showToastOnUiThread(message: CharSequence?) {
    // A nullable receiver lets callers pass a possibly missing Context without checking it first.

    this ?: return

    // A null message shows nothing and is not an error.
    message ?: return

    try {
        runOnUiThread { message.showToastInternal(this) }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        logThrowable(6, e)
    }
}

fun Context?.showToastRes(@StringRes messageId: Int?) {
    if (this != null && messageId != null)
        showToastOnUiThread(messageId.getStringRes())
}

fun View.showToastResOnView(@StringRes messageId: Int) = showToastOnView(messageId.getStringRes())

@SuppressLint("RtlHardcoded", "ShowToast")
fun View.showToastOnView(message: CharSequence): Boolean {
    // Blank or whitespace-only text shows no toast, and false tells the long-click listener the
    // event was not consumed.
    if (message.trim().isEmpty())
        return false

    val toast = try {
        Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        logThrowable(6, e)
        null
    } ?: return false

    // Custom toast background, if one is configured
    if (AppHooks.statusBarHeight != 0)
        toast.view?.setBackgroundResource(AppHooks.statusBarHeight)

    val safeArea = Rect()

    context.findActivity()?.window?.decorView?.getWindowVisibleDisplayFrame(safeArea)

    val xy = intArrayOf(0, 0)

    getLocationInWindow(xy)

    // Coordinates are made relative to the visible frame, because toast offsets are measured from
    // it rather than from the raw window.
    val x = xy[0] - safeArea.left
    val y = xy[1] - safeArea.top
    val dm = resources.displayMetrics
    // UNSPECIFIED lets the toast measure at its natural size, which is then clamped to the safe
    // area.
    val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.UNSPECIFIED)
    val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.UNSPECIFIED)

    toast.view?.apply {
        measure(widthMeasureSpec, heightMeasureSpec)

        val toastWidth = min(measuredWidth, safeArea.width())
        val toastHeight = min(measuredHeight, safeArea.height())
        // Centres the toast on the view; for a 200px view and a 120px toast the offset is x + 40.
        val finalX = x + (width - toastWidth) / 2

        var finalY = y

        // Shifting up by twice the toast height leaves a gap of one toast height between the toast
        // and the view.
        val h = toastHeight * 2

        // Place the toast below the view when it is in the upper half of the screen, above it otherwise
        finalY += if (y - toastHeight < dm.heightPixels / 2)
            height
        else
            -h

        // Adds half a toast height of extra spacing from the view.
        finalY += toastHeight / 2

        // Left gravity keeps the computed offset; only a toast as wide as the safe area at the
        // left edge is centred instead.
        val horizontalGravity = if (finalX > 0 || toastWidth < safeArea.width())
            Gravity.LEFT
        else
            Gravity.CENTER_HORIZONTAL

        toast.setGravity(Gravity.TOP or horizontalGravity, finalX, finalY)
    }

    toast.show()

    return true
}

@Suppress("DEPRECATION")
private fun CharSequence.showToastInternal(context: Context) {
    val activity = context.findActivity()

    // Don't attempt to show a toast if the activity is being destroyed or finishing
    if (activity != null && (activity.isDestroyed || activity.isFinishing))
        return

    try {
        val app = context.applicationContext

        // Long messages or messages of 8 words or more stay on screen longer
        val duration = if (this.length >= 30 || split(' ').dropLastWhile { it.isEmpty() }.toTypedArray().size >= 8)
            Toast.LENGTH_LONG
        else
            Toast.LENGTH_SHORT

        val toast = Toast.makeText(app, this@showToastInternal, duration)

        // Custom toast background, if one is configured
        if (AppHooks.statusBarHeight != 0)
            toast.view?.setBackgroundResource(AppHooks.statusBarHeight)

        toast.show()

        // Tracked so that cancelToastsOnUiThread can dismiss it early.
        synchronized(ToastTracker) { ToastTracker.currentToasts.add(toast) }

        // Five seconds covers the long toast duration, after which the toast is dropped from
        // tracking whether or not it was cancelled.
        runDelayed(5000) { synchronized(ToastTracker) { ToastTracker.currentToasts.remove(toast) } }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        logThrowable(6, e)
    }
}

/**
 * Whether no toast is currently tracked as showing.
 */
val isToastListEmpty get() = ToastTracker.currentToasts.isEmpty()

fun View.setLongClickToastRes(@StringRes messageId: Int) = setOnLongClickListener { showToastResOnView(messageId) }
fun View.setLongClickToast(message: CharSequence?) = if (message != null) setOnLongClickListener { showToastOnView(message) } else setOnLongClickListener(null)
