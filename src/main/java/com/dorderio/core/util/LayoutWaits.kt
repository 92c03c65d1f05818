package com.dorderio.core.util

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment

/*
 * Waiting for views to be laid out, through the layout listeners of ViewListeners.kt.
 */

/**
 * Runs [onLayout] with the view as receiver and argument once it has been laid out with a non-empty size: right away
 * when it already has been. With a [fragment], nothing runs after the fragment has lost its view.
 */
fun <V : View> V.onLaidOut(fragment: Fragment? = null, onLayout: V.(V) -> Unit) {
    addOnLayoutListener(fragment) { it.onLayout(it) }
}

fun <V : View> V.runWhenLaidOut(onLayout: V.(V) -> Unit) = onLaidOut(null, onLayout)

/** Runs [onLayout] with this view once [container] has been laid out. */
fun <V : View> V.onLaidOutInside(container: View, fragment: Fragment?, onLayout: (V) -> Unit) {
    val view = this
    container.addOnLayoutListener(fragment) { onLayout(view) }
}

/** Runs [onLayout] on the first layout pass for which [condition] holds: right away when it holds now. */
fun <V : View> V.onGlobalLayout(condition: ((V) -> Boolean)? = null, onLayout: V.(V) -> Unit) {
    addLayoutListenerForFragment(null, condition, false) { it.onLayout(it) }
}

/** Runs [onLayout] on the next layout pass while [fragment] still has its view: right away when possible. */
fun <V : View> V.onGlobalLayout(fragment: Fragment?, onLayout: V.(V) -> Unit) {
    addLayoutListenerForFragment(fragment, null, false) { it.onLayout(it) }
}

/** Runs [onLayout] once the activity's content has been laid out. */
fun Activity.onLaidOut(onLayout: Activity.() -> Unit) {
    val activity = this
    window.decorView.onLaidOut { activity.onLayout() }
}
