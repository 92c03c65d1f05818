package com.dorderio.app.utilities

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Focuses [view] and opens the soft keyboard for it. The keyboard is asked for once the view is
 * attached, as it is ignored for views without a window.
 */
fun View.showKeyboard() {
    requestFocus()
    val show = {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
    if (isAttachedToWindow) post { show() } else addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            removeOnAttachStateChangeListener(this)
            post { show() }
        }

        override fun onViewDetachedFromWindow(v: View) = Unit
    })
}

@Suppress("UnusedReceiverParameter")
fun Context?.showKeyboard(view: View) = view.showKeyboard()

@Suppress("UNUSED_PARAMETER")
@JvmName("showKeyboardFor")
fun showKeyboard(context: Context?, view: View) = view.showKeyboard()

fun Context?.showSoftKeyboard(view: View) = view.showKeyboard()

@Suppress("UNUSED_PARAMETER")
fun showKeyboardOn(context: Context?, view: View) = view.showKeyboard()
