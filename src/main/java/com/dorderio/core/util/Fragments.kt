/*
 * Extension helpers for Fragment that read and write argument keys, test whether a fragment is
 * attached with a view, reach its host ToolbarActivity and bottom sheet, and start activities or
 * view-bound coroutines. Each with* setter writes into the bundle from argumentsInstance and
 * returns the same fragment, so calls chain. The matching *Extra readers fetch those keys; withId
 * and withStringId share the key item.
 */
package com.dorderio.core.util

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Prefers the name declared by ScreenFragment or DialogScreenFragment, then falls back to the
 * runtime class's simple name.
 */
inline val Fragment.nonNullName: String
    get() = ((this as? ScreenFragment)?.name ?: (this as? DialogScreenFragment)?.name) ?: javaClass.simpleName

/**
 * A missing bundle and a missing key both give -1, so -1 means no index was set; idExtra likewise
 * gives 0 for a missing item.
 */
fun Fragment.indexExtra(): Int = arguments?.getInt("index", -1) ?: -1

fun Fragment.idExtra(): Long = arguments?.getLong("item") ?: 0L

fun Fragment.stringIdExtra(): String? = arguments?.getString("item")

fun Fragment.textExtra(): String? = arguments?.getString("text")

fun Fragment.argumentsInstance(): Bundle = arguments ?: Bundle().also {
    // A failure to attach the new bundle is logged; the bundle is returned either way
    try {
        arguments = it
    } catch (t: Throwable) {
        // Cancellation is passed on rather than logged.
        if (t is CancellationException) throw t
        logException(6, t)
    }
}

fun <F : Fragment> F.withIndex(index: Int?) = apply {
    if (index != null)
        argumentsInstance().putInt("index", index)
}

fun <F : Fragment> F.withId(id: Long?) = apply {
    if (id != null)
        argumentsInstance().putLong("item", id)
}

fun <F : Fragment> F.withStringId(id: String?) = apply {
    if (id != null)
        argumentsInstance().putString("item", id)
}

fun <F : Fragment> F.withText(text: String?) = apply {
    if (text != null)
        argumentsInstance().putString("text", text)
}

val Fragment.hasActiveView: Boolean
    get() = isActive && view != null

fun Fragment.hasActiveView() = hasActiveView

val Fragment.hasView
    get() = view != null

fun Fragment.hasView() = hasView

fun Fragment.bottomSheetBehavior(): BottomSheetBehavior<View>? = view?.parent?.let { it as? View }?.findBottomSheetBehavior()

inline fun Fragment.toolbarActivity(): ToolbarActivity? = activity as? ToolbarActivity

val Fragment.toolbarActivity: ToolbarActivity? get() = toolbarActivity()

fun Fragment.toolbar(): Toolbar? = toolbarActivity()?.toolbar

val Fragment.RESULT_OK: Int
    get() = Activity.RESULT_OK

val Fragment.RESULT_CANCELED: Int
    get() = Activity.RESULT_CANCELED

val Fragment.isActive: Boolean
    get() = isAdded && !isDetached && !isRemoving && activity != null

/**
 * Block starts each time the view lifecycle reaches STARTED and is cancelled when it drops below,
 * ending with the view. Call only while a view exists, since viewLifecycleOwner throws otherwise.
 */
fun Fragment.launchFlowOnStarted(block: suspend CoroutineScope.() -> Unit) {
    viewLifecycleOwner.lifecycleScope.launch {
        repeatOnLifecycle(Lifecycle.State.STARTED) {
            block()
        }
    }
}

/**
 * Does nothing when the fragment has no activity, because toIntent then returns null.
 */
inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) {
    toIntent<T>(*params)?.let { startActivity(it) }
}

inline fun <reified T> Fragment.toIntent(vararg params: Pair<String, Any?>) = activity?.intentFor<T>(*params)

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) {
    toIntent<T>(*params)?.let { startActivityForResult(it, requestCode) }
}
