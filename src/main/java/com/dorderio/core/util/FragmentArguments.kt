package com.dorderio.core.util

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/*
 * The arguments bundle of a fragment under the names the screens use. Every accessor returns the
 * fragment's own bundle, creating and attaching it on first use (see argumentsInstance).
 */

fun Fragment.ensureArguments(): Bundle = argumentsInstance()

val Fragment.args: Bundle
    get() = argumentsInstance()

fun Fragment.args(): Bundle = argumentsInstance()

val Fragment.argumentsBundle: Bundle
    get() = argumentsInstance()

fun Fragment.argumentsBundle(): Bundle = argumentsInstance()

fun Fragment.argumentBundle(): Bundle = argumentsInstance()

fun Fragment.argumentsOrNew(): Bundle = argumentsInstance()

fun Fragment.argsOrNew(): Bundle = argumentsInstance()

fun Fragment.fragmentArgs(): Bundle = argumentsInstance()

/** Adds the pairs to the fragment's arguments, each stored by the type of its value. */
fun <F : Fragment> F.addArguments(vararg params: Pair<String, Any?>): F = apply {
    argumentsInstance().putAll(bundleOf(*params))
}

fun <F : Fragment> F.addArgument(param: Pair<String, Any?>): F = addArguments(param)

fun <F : Fragment> F.addArgs(vararg params: Pair<String, Any?>): F = addArguments(*params)

/** The pairs that pass one value as the "item" argument. */
fun argumentOf(item: Any?): Array<Pair<String, Any?>> = arrayOf("item" to item)

/** The "item" argument as text, or null. */
val Fragment.itemArg: String?
    get() = arguments?.getString("item")

/** The "index" argument, or 0 when there is none. */
fun Fragment.argPosition(): Int = arguments?.getInt("index", 0) ?: 0

/** The id passed as the "item" argument, or 0. */
val Fragment.fragmentId: Long
    get() = idExtra()

/**
 * The id passed to the fragment as "item", from its arguments or else from its activity's
 * intent; 0 when neither has one.
 */
val Fragment.activityExtra: Long
    get() = arguments?.takeIf { it.containsKey("item") }?.getLong("item")
        ?: activity?.intent?.getLongExtra("item", 0L)
        ?: 0L
