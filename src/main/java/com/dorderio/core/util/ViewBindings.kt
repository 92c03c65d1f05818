package com.dorderio.core.util

import android.app.Activity
import android.app.Dialog
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

/*
 * Property delegates that find a view by id on first read. In activities, dialogs and view holders
 * the view is kept once found; in fragments the lookup goes through FragmentLazyView, which looks
 * again after the fragment's view was recreated.
 *
 * bind fails when the view is missing; bindOptional gives null instead.
 */

private class RequiredView<V>(private val id: Int, private val source: Lazy<V?>) : Lazy<V> {
    override val value: V
        get() = source.value ?: throw IllegalStateException("View ID $id not found.")

    override fun isInitialized(): Boolean = source.isInitialized()
}

private fun <V> required(@IdRes id: Int, find: () -> V?): Lazy<V> = RequiredView(id, lazy(LazyThreadSafetyMode.NONE, find))

// Activities

fun <V : View> Activity.bind(@IdRes id: Int): Lazy<V> = required(id) { findViewById<V>(id) }

fun <V : View> Activity.bindOptional(@IdRes id: Int): Lazy<V?> = lazy(LazyThreadSafetyMode.NONE) { findViewById<V>(id) }

// Dialogs

fun <V : View> Dialog.bind(@IdRes id: Int): Lazy<V> = required(id) { findViewById<V>(id) }

fun <V : View> Dialog.bindOptional(@IdRes id: Int): Lazy<V?> = lazy(LazyThreadSafetyMode.NONE) { findViewById<V>(id) }

// View holders

fun <V : View> RecyclerView.ViewHolder.bind(@IdRes id: Int): Lazy<V> = required(id) { itemView.findViewById<V>(id) }

fun <V : View> RecyclerView.ViewHolder.bindOptional(@IdRes id: Int): Lazy<V?> =
    lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<V>(id) }

// Fragments

private class RequiredFragmentView<V>(private val id: Int, private val source: FragmentLazyView<V>) : Lazy<V> {
    override val value: V
        get() = source.value ?: throw IllegalStateException("View ID $id not found in the fragment's view.")

    override fun isInitialized(): Boolean = source.isInitialized()
}

fun <V : View> Fragment.bind(@IdRes id: Int): Lazy<V> = RequiredFragmentView(id, FragmentLazyView(this, id, true))

fun <V : View> Fragment.bindOptional(@IdRes id: Int): Lazy<V?> = FragmentLazyView(this, id, true)

fun <V : View> Fragment.bindView(@IdRes id: Int): Lazy<V> = bind(id)

fun <V : View> Fragment.bindOptionalView(@IdRes id: Int): Lazy<V?> = bindOptional(id)

/** The view the fragment will have, found on first read. */
fun <V : View> Fragment.lazyView(@IdRes id: Int): Lazy<V> = bind(id)

fun <V : View> Fragment.fragmentLazyView(@IdRes id: Int): Lazy<V> = bind(id)

/**
 * As [lazyView]. The touch target of the view is left as the layout sizes it, whatever
 * [ignoreTouchMinimumSize] says.
 */
fun <V : View> Fragment.lazyFragmentView(@IdRes id: Int, ignoreTouchMinimumSize: Boolean = false): Lazy<V> = bind(id)

/** Null while the fragment has no view or the view lacks the id. */
fun <V : View> Fragment.lazyFragment(@IdRes id: Int): Lazy<V?> = bindOptional(id)
