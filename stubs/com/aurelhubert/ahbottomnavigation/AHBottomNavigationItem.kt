// Stand-in for AHBottomNavigation's item (com.aurelhubert:ahbottomnavigation, not served here): a tab's title and icon.
package com.aurelhubert.ahbottomnavigation

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

class AHBottomNavigationItem {
    private var title = ""

    @StringRes
    private var titleRes = 0

    @DrawableRes
    private var drawableRes = 0
    private var drawable: Drawable? = null

    @ColorRes
    private var colorRes = 0

    constructor(title: String, @DrawableRes resource: Int) {
        this.title = title
        drawableRes = resource
    }

    constructor(@StringRes titleRes: Int, @DrawableRes drawableRes: Int, @ColorRes colorRes: Int) {
        this.titleRes = titleRes
        this.drawableRes = drawableRes
        this.colorRes = colorRes
    }

    fun getTitle(context: Context): String = if (titleRes != 0) context.getString(titleRes) else title

    fun setTitle(title: String) {
        this.title = title
        titleRes = 0
    }

    fun setTitle(@StringRes titleRes: Int) {
        this.titleRes = titleRes
        title = ""
    }

    fun getDrawable(context: Context): Drawable? =
        if (drawableRes != 0) ContextCompat.getDrawable(context, drawableRes)?.mutate() else drawable

    fun setDrawable(@DrawableRes drawableRes: Int) {
        this.drawableRes = drawableRes
        drawable = null
    }

    fun setDrawable(drawable: Drawable) {
        this.drawable = drawable
        drawableRes = 0
    }

    /** The tab's own colour, or [fallback] when it has none. */
    fun getColor(context: Context, fallback: Int): Int = if (colorRes != 0) ContextCompat.getColor(context, colorRes) else fallback
}
