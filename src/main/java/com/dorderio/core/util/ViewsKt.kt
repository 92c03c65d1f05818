/*
 * Adds property-style shortcuts for setting padding, backgrounds, text, compound drawables, images
 * and margins on Android views. Most setters forward to the matching platform setter. The padding
 * setters read back the sides they do not change and pass them unchanged. Properties with no
 * single value to read have a getter that throws and is deprecated at error level, so a read fails
 * at compile time and, if reached anyway, with an UnsupportedOperationException. The color
 * resource setters turn a resource id into a color through resolveColorOfView before applying it.
 */
package com.dorderio.core.util

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.core.base.resolveColorOfView
import kotlin.DeprecationLevel.ERROR

/**
 * Shared by every error-level deprecation on the write-only properties and by the exception that
 * throwNoGetter raises.
 */
const val NO_GETTER_MESSAGE = "Property does not have a getter"

/**
 * The return type Nothing lets this call serve as the getter body for a property of any type.
 */
fun throwNoGetter(): Nothing = throw UnsupportedOperationException(NO_GETTER_MESSAGE)

/**
 * Uses the absolute left side, not the layout-direction start. For example, paddings 1,2,3,4 with
 * leftPadding = 9 become 9,2,3,4.
 */
var View.leftPadding: Int
    get() = paddingLeft
    set(v) { setPadding(v, paddingTop, paddingRight, paddingBottom) }

var View.topPadding: Int
    get() = paddingTop
    set(v) { setPadding(paddingLeft, v, paddingRight, paddingBottom) }

var View.rightPadding: Int
    get() = paddingRight
    set(v) { setPadding(paddingLeft, paddingTop, v, paddingBottom) }

var View.bottomPadding: Int
    get() = paddingBottom
    set(v) { setPadding(paddingLeft, paddingTop, paddingRight, v) }

/**
 * Sets left and right to one value and keeps top and bottom. There is no getter because the two
 * sides may differ.
 */
var View.horizontalPadding: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { setPadding(v, paddingTop, v, paddingBottom) }

var View.verticalPadding: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { setPadding(paddingLeft, v, paddingRight, v) }

/**
 * Sets all four sides at once; padding = 8 gives 8,8,8,8.
 */
var View.padding: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { setPadding(v, v, v, v) }

var View.backgroundResource: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { setBackgroundResource(v) }

/**
 * This one is readable because background returns the current drawable. The setter goes through
 * the deprecated setBackgroundDrawable, hence the suppression.
 */
var View.backgroundDrawable: Drawable?
    get() = background
    @Suppress("DEPRECATION")
    set(v) { setBackgroundDrawable(v) }

var View.backgroundColor: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { setBackgroundColor(v) }

/**
 * Takes a color resource id, not a color int. resolveColorOfView converts it first, whereas
 * backgroundColor passes its value straight through.
 */
var View.backgroundColorResource: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { setBackgroundColor(resolveColorOfView(v)) }

/**
 * setLines makes the view exactly this many lines tall.
 */
var TextView.lines: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { setLines(v) }

var TextView.textResource: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { setText(v) }

var TextView.textColor: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { setTextColor(v) }

/**
 * Takes a color resource id and resolves it the same way as backgroundColorResource.
 */
var TextView.textColorResource: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { setTextColor(resolveColorOfView(v)) }

var TextView.hintResource: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { setHint(v) }

/**
 * Each compound drawable setter passes null for the other three slots, so it also removes any
 * drawable already in those slots. Start and end follow the layout direction. In these
 * non-intrinsic variants the drawable must already have its bounds set.
 */
var TextView.drawableStart: Drawable?
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(value) = setCompoundDrawablesRelative(value, null, null, null)

var TextView.drawableTop: Drawable?
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(value) = setCompoundDrawablesRelative(null, value, null, null)

var TextView.drawableEnd: Drawable?
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(value) = setCompoundDrawablesRelative(null, null, value, null)

var TextView.drawableBottom: Drawable?
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(value) = setCompoundDrawablesRelative(null, null, null, value)

/**
 * Puts the same drawable instance into all four slots.
 */
var TextView.drawableAll: Drawable?
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(value) = setCompoundDrawablesRelative(value, value, value, value)

/**
 * Bounds are taken from each drawable's intrinsic size, so no setBounds call is needed first; the
 * other slots are still cleared.
 */
var TextView.drawableStartWithIntrinsicBounds: Drawable?
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(value) = setCompoundDrawablesRelativeWithIntrinsicBounds(value, null, null, null)

var TextView.drawableTopWithIntrinsicBounds: Drawable?
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(value) = setCompoundDrawablesRelativeWithIntrinsicBounds(null, value, null, null)

var TextView.drawableEndWithIntrinsicBounds: Drawable?
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(value) = setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, value, null)

var TextView.drawableBottomWithIntrinsicBounds: Drawable?
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(value) = setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, value)

/**
 * Takes a drawable resource id. The 0 passed for the other slots means no drawable, so those slots
 * are cleared.
 */
var TextView.drawableStartResWithIntrinsicBounds: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(textId) = setCompoundDrawablesRelativeWithIntrinsicBounds(textId, 0, 0, 0)

var TextView.drawableTopResWithIntrinsicBounds: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(textId) = setCompoundDrawablesRelativeWithIntrinsicBounds(0, textId, 0, 0)

var TextView.drawableEndResWithIntrinsicBounds: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(textId) = setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, textId, 0)

var TextView.drawableBottomResWithIntrinsicBounds: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(textId) = setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, textId)

/**
 * This one is readable because drawable returns the current image.
 */
var ImageView.image: Drawable?
    get() = drawable
    set(value) = setImageDrawable(value)

var ImageView.imageBitmap: Bitmap?
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(value) = setImageBitmap(value)

var ImageView.imageResource: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(value) = setImageResource(value)

/**
 * Same value as the platform's LayoutParams match-parent size, for use as a width or height.
 */
const val MATCH_PARENT = -1

val matchParent: Int
    get() = MATCH_PARENT

/**
 * Same value as the platform's LayoutParams wrap-content size.
 */
const val WRAP_CONTENT = -2

val wrapContent: Int
    get() = WRAP_CONTENT

/**
 * Writes the margin fields directly and requests no layout. For a view that is already laid out,
 * the caller must reassign the params or request layout for the change to show.
 */
var ViewGroup.MarginLayoutParams.margin: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { leftMargin = v; rightMargin = v; topMargin = v; bottomMargin = v }

var ViewGroup.MarginLayoutParams.verticalMargin: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { topMargin = v; bottomMargin = v }

/**
 * Sets the absolute left and right margins, not start and end.
 */
var ViewGroup.MarginLayoutParams.horizontalMargin: Int
    @Deprecated(NO_GETTER_MESSAGE, level = ERROR)
    get() = throwNoGetter()
    set(v) { leftMargin = v; rightMargin = v }
