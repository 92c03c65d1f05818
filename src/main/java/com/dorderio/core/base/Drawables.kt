/*
 * Loads drawables through AppCompatResources. getDrawableRes resolves a resource id against the
 * given context, or against appContext when the context is null. It throws
 * Resources.NotFoundException when the lookup returns null, and it returns the result mutated.
 * Each alias in this file forwards to it. drawableFromAttr takes another path: it resolves a theme
 * attribute to a resource id first and returns that drawable without mutating it.
 */
package com.dorderio.core.base

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment

/**
 * Drawable resource [id] for [context]'s theme (the app's without a context), mutated so tinting
 * it leaves other users of the resource alone.
 */
fun getDrawableRes(context: Context?, @DrawableRes id: Int): Drawable =
    (AppCompatResources.getDrawable(context ?: appContext, id)
        ?: throw Resources.NotFoundException("Drawable resource #0x${Integer.toHexString(id)}")).mutate()

@JvmName("getDrawableResOf")
fun Context.getDrawableRes(@DrawableRes id: Int): Drawable = getDrawableRes(this, id)

fun Context?.drawable(@DrawableRes id: Int): Drawable = getDrawableRes(this, id)

fun drawableRes(context: Context?, @DrawableRes id: Int): Drawable = getDrawableRes(context, id)

@JvmName("drawableResOf")
fun Context?.drawableRes(@DrawableRes id: Int): Drawable = getDrawableRes(this, id)

fun Context.drawableOf(@DrawableRes id: Int): Drawable = getDrawableRes(this, id)

fun Context.drawableCompat(@DrawableRes id: Int): Drawable = getDrawableRes(this, id)

fun loadDrawable(context: Context?, @DrawableRes id: Int): Drawable = getDrawableRes(context, id)

@JvmName("loadDrawableOf")
fun Context?.loadDrawable(@DrawableRes id: Int): Drawable = getDrawableRes(this, id)

/**
 * Fragment.context is null while the fragment is not attached, so the drawable then comes from
 * appContext and its theme rather than the screen's.
 */
fun getDrawableOfFragment(fragment: Fragment, @DrawableRes id: Int): Drawable = getDrawableRes(fragment.context, id)

@JvmName("getDrawableOfFragmentNow")
fun Fragment.getDrawableOfFragment(@DrawableRes id: Int): Drawable = getDrawableRes(context, id)

/**
 * The drawable theme attribute [attr] points at, e.g. selectableItemBackground; null when the
 * theme has none.
 */
fun Context.drawableFromAttr(@AttrRes attr: Int): Drawable? {
    val value = TypedValue()

    // resolveAttribute with resolveRefs true follows references to the final value. A resourceId
    // of 0 means the attribute resolved to a plain value with no resource behind it, so there is
    // nothing to load and null comes back.
    return if (theme.resolveAttribute(attr, value, true) && value.resourceId != 0)
        // This result is not mutated, unlike getDrawableRes, and getDrawable itself may return
        // null here.
        AppCompatResources.getDrawable(this, value.resourceId)
    else
        null
}
