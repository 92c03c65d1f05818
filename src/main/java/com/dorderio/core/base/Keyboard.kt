package com.dorderio.core.base

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

private val Context.inputMethodManager: InputMethodManager?
    get() = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

/**
 * Hides the soft keyboard shown for [view]'s window. Without a view nothing happens.
 */
fun hideKeyboard(view: View?) = hideSoftKeyboard(view)

private fun hideSoftKeyboard(view: View?) {
    view ?: return
    view.context.inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Hides the soft keyboard of this activity, taken from [view], else the focused view, else the
 * window.
 */
@JvmName("hideKeyboardOfActivity")
fun Activity.hideKeyboard(view: View? = null) =
    hideSoftKeyboard(view ?: currentFocus ?: window?.decorView)

@JvmName("hideKeyboardOfFragment")
fun Fragment.hideKeyboard(view: View? = null) {
    if (view != null)
        hideSoftKeyboard(view)
    else
        activity?.hideKeyboard(this.view)
}

/**
 * Hides the keyboard shown for this view; with a [fragment], its activity's keyboard is hidden
 * when this view has no window.
 */
@JvmName("hideKeyboardOfView")
fun View.hideKeyboard(fragment: Fragment? = null) {
    if (windowToken == null && fragment != null)
        fragment.hideKeyboard()
    else
        hideSoftKeyboard(this)
}

fun View.dismissKeyboard() = hideSoftKeyboard(this)

fun Fragment.dismissKeyboard() = hideKeyboard()

fun Fragment.hideKeyboardForFragment(view: View?) = hideKeyboard(view)

fun View.hideKeyboardForView(fragment: Fragment?) = hideKeyboard(fragment)

/**
 * Focuses this view and shows the soft keyboard for it.
 */
fun View.focusAndShowKeyboard() {
    requestFocus()
    post { context.inputMethodManager?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT) }
}

/**
 * Takes the focus from [view] and gives it back, so the field is brought into view with the
 * keyboard shown.
 */
fun Context.twitchFocus(view: View?) {
    view ?: return
    view.clearFocus()
    view.focusAndShowKeyboard()
}
