package com.dorderio.core.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/*
 * Inflating layouts from a context, a fragment or a view. Inflating from a view group uses it as
 * the parent, so the new view gets that parent's layout params; it is only added to the parent
 * when attachToRoot is true, and then the parent is what the inflater returns.
 */

val Context.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(this)

// Without a parent

fun Context.inflate(@LayoutRes layoutId: Int): View = LayoutInflater.from(this).inflate(layoutId, null)

fun Context.inflateLayout(@LayoutRes layoutId: Int): View = inflate(layoutId)

fun Context.inflateView(@LayoutRes layoutId: Int): View = inflate(layoutId)

fun Fragment.inflate(@LayoutRes layoutId: Int): View = requireContext().inflate(layoutId)

fun Fragment.inflateLayout(@LayoutRes layoutId: Int): View = inflate(layoutId)

// Within a view: a view group is the parent, any other view only lends its context

private fun View.inflateWithin(@LayoutRes layoutId: Int, attachToRoot: Boolean): View {
    val parent = this as? ViewGroup
    return LayoutInflater.from(context).inflate(layoutId, parent, attachToRoot && parent != null)
}

fun View.inflate(@LayoutRes layoutId: Int, attachToRoot: Boolean = false): View = inflateWithin(layoutId, attachToRoot)

fun View.inflateLayout(@LayoutRes layoutId: Int, attachToRoot: Boolean = false): View = inflateWithin(layoutId, attachToRoot)

fun View.inflateView(@LayoutRes layoutId: Int, attachToRoot: Boolean = false): View = inflateWithin(layoutId, attachToRoot)

fun ViewGroup.inflateInto(@LayoutRes layoutId: Int, attachToRoot: Boolean): View = inflateWithin(layoutId, attachToRoot)

@JvmName("inflateIntoParent")
fun inflateInto(parent: ViewGroup, @LayoutRes layoutId: Int, attachToRoot: Boolean): View =
    LayoutInflater.from(parent.context).inflate(layoutId, parent, attachToRoot)

/** A view for the group, not yet added to it. */
fun ViewGroup.inflateChild(@LayoutRes layoutId: Int): View = inflateWithin(layoutId, false)

/**
 * Inflates a view into the group. With [attachToRoot] the view is added and the group returned,
 * else the new view is returned unattached.
 */
fun ViewGroup.inflateAndAdd(@LayoutRes layoutId: Int, attachToRoot: Boolean = true): View = inflateWithin(layoutId, attachToRoot)
