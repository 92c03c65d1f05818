/*
 * Applies one colour tint to views, image views, menus and menu items. View and ImageView tints go
 * through tint lists and read back their default colour. Menu tints are write-only and replace
 * each item's icon with a tinted, mutated drawable.
 */
package com.dorderio.core.util

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

fun Drawable?.tintDrawable(@ColorInt color: Int) = this?.let {
    // mutate keeps the tint from reaching other drawables that share the same constant state, such
    // as other uses of the same resource.
    DrawableCompat.wrap(this).mutate().apply {
        DrawableCompat.setTint(this, color)
    }
}

@get:ColorInt
var View.backgroundTint: Int
    get() = backgroundTintList?.defaultColor ?: Color.TRANSPARENT
    set(@ColorInt value) {
        // Zero, which is Color.TRANSPARENT, removes the tint list, and the getter then reads
        // transparent again.
        backgroundTintList = if (value == 0) null else ColorStateList.valueOf(value)
    }

// Reading the tint back is not supported for menus
@get:ColorInt
var Menu.tint: Int
    get() = throw UnsupportedOperationException()
    set(@ColorInt value) {
        for (i in 0 until size())
            getItem(i).tint = value
    }

// Reading the tint back is not supported for menu items
@get:ColorInt
var MenuItem.tint: Int
    get() = throw UnsupportedOperationException()
    set(@ColorInt value) {
        // A null icon stays null, because tintDrawable returns null for it.
        icon = icon.tintDrawable(value) ?: icon
    }

@get:ColorInt
var ImageView.tint: Int
    get() = imageTintList?.defaultColor ?: Color.TRANSPARENT
    set(@ColorInt value) {
        // Zero clears the tint list, just as the View setter does.
        imageTintList = if (value == 0) null else ColorStateList.valueOf(value)
    }
