package com.dorderio.core.util

import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/*
 * Passing values to fragments as key to value pairs. A value a bundle can hold is stored as it is; any other object is
 * stored as its JSON text, which the screens read back with their JSON helpers.
 */

/** Stores [value] under [key], as JSON text when a bundle cannot hold it. */
fun Bundle.putArgument(key: String, value: Any?) {
    val stored = try {
        bundleOf(key to value)
    } catch (e: IllegalArgumentException) {
        bundleOf(key to value.toJson())
    }
    putAll(stored)
}

private fun Fragment.argumentsForWriting(): Bundle = arguments ?: Bundle().also { arguments = it }

/** Adds the pairs to the fragment's arguments and returns the fragment. */
fun <F : Fragment> F.withArgs(vararg params: Pair<String, Any?>): F = apply {
    val bundle = argumentsForWriting()
    for ((key, value) in params) bundle.putArgument(key, value)
}

fun <F : Fragment> F.withArguments(vararg params: Pair<String, Any?>): F = withArgs(*params)

fun <F : Fragment> F.putArgs(vararg params: Pair<String, Any?>): F = withArgs(*params)

fun <F : Fragment> F.putArguments(vararg params: Pair<String, Any?>): F = withArgs(*params)

fun <F : Fragment> F.putFragmentArgs(vararg params: Pair<String, Any?>): F = withArgs(*params)

fun <F : Fragment> F.putPairs(vararg params: Pair<String, Any?>): F = withArgs(*params)

fun <F : Fragment> F.setArgs(vararg params: Pair<String, Any?>): F = withArgs(*params)

fun <F : Fragment> F.withArgument(param: Pair<String, Any?>): F = withArgs(param)

fun <F : Fragment> F.putArgument(param: Pair<String, Any?>): F = withArgs(param)

/** Passes [item] as the fragment's "item" argument. */
fun <F : Fragment> F.putArgument(item: String?): F = withArgs("item" to item)

fun <F : Fragment> F.withItem(item: String?): F = withArgs("item" to item)

/** The fragment's arguments, attached on first use as the other accessors do (a screen opened from a drawer item has none). */
fun requireArgs(fragment: Fragment): Bundle = fragment.argumentsInstance()

/** The title passed to the screen, as its "argTitle" argument. */
fun <F : Fragment> F.withTitle(title: String?): F = withArgs("argTitle" to title)

fun <F : Fragment> F.setDialogTitle(title: String?): F = withTitle(title)

val Fragment.titleArgument: String? get() = arguments?.getString("argTitle")

fun <F : Fragment> F.setTitle(title: String?): F = withTitle(title)

fun <F : Fragment> F.setScreenTitle(title: String?): F = withTitle(title)

/** The id of the screen that opened this one, passed as its "item" argument; 0 when there is none. */
val Fragment.targetId: Long get() = arguments?.getLong("item") ?: 0L

/** The name of the screen that opened this one, passed as its "item" argument. */
fun Fragment.screenName(): String? = arguments?.getString("item")

/** The position of a page fragment, passed as its "index" argument; 0 when there is none. */
fun Fragment.pageIndex(): Int = arguments?.getInt("index") ?: 0

/** The search a screen starts with, passed as its "search_query" argument. */
fun <F : Fragment> F.setSearchQuery(query: String?): F = withArgs("search_query" to query)

fun NotificationCompat.Builder.withTitle(title: CharSequence?): NotificationCompat.Builder = setContentTitle(title)

/** The fragment that receives this fragment's result. */
@Suppress("DEPRECATION")
fun Fragment.setTargetFragmentCompat(target: Fragment?) = setTargetFragment(target, 0)

@Suppress("DEPRECATION")
fun Fragment.targetFragmentCompat(): Fragment? = targetFragment
