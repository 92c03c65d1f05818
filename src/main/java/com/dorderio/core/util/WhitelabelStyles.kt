package com.dorderio.core.util

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.widget.CompoundButtonCompat
import com.dorderio.core.base.customAccentColor
import com.dorderio.core.base.originalAccentColor
import com.google.android.material.button.MaterialButton

/*
 * The app's own views take the white-label look: the fonts set in CustomFont, and the company's
 * custom accent colour wherever the theme's original accent would show.
 */

private val CHECKED = intArrayOf(android.R.attr.state_checked)
private val DISABLED = intArrayOf(-android.R.attr.state_enabled)
private val OTHER = intArrayOf()

/**
 * The tint list with its checked colour replaced by [accent] (keeping that colour's alpha) when it
 * shows the original accent; null when there is nothing to replace.
 */
private fun ColorStateList?.withCustomAccent(context: Context, accent: Int): ColorStateList? {
    val list = this ?: return ColorStateList(arrayOf(CHECKED, OTHER), intArrayOf(accent, accent))
    val checked = list.getColorForState(CHECKED, list.defaultColor)
    if (!(checked isSameRgb context.originalAccentColor) || checked isSameRgb accent)
        return null
    val other = list.getColorForState(OTHER, list.defaultColor)
    val disabled = list.getColorForState(DISABLED, other)
    return ColorStateList(
        arrayOf(DISABLED, CHECKED, OTHER),
        intArrayOf(disabled, accent.colorWithAlpha(checked ushr 24), other)
    )
}

/**
 * Gives [apply] the tint list recoloured with the custom accent, when there is a custom accent and
 * the list shows the original one; true when it did.
 */
fun applyTintIfNeeded(context: Context, tintList: ColorStateList?, apply: (ColorStateList) -> Unit): Boolean {
    val accent = context.customAccentColor ?: return false
    val recoloured = tintList.withCustomAccent(context, accent) ?: return false
    apply(recoloured)
    return true
}

/** As [applyTintIfNeeded], with the accent at [alpha] (0 to 1), as switch tracks show it. */
fun applyTintWithAlpha(context: Context, alpha: Float, tintList: ColorStateList?, apply: (ColorStateList) -> Unit): Boolean {
    val accent = context.customAccentColor ?: return false
    val translucent = accent.colorWithAlpha((alpha.coerceIn(0f, 1f) * 255).toInt())
    val list = tintList ?: ColorStateList.valueOf(translucent)
    val other = list.getColorForState(OTHER, list.defaultColor)
    apply(ColorStateList(arrayOf(DISABLED, CHECKED, OTHER), intArrayOf(list.getColorForState(DISABLED, other), translucent, other)))
    return true
}

/** [applyTintIfNeeded] with the view's own context, for a view that has just been attached. */
fun View.applyTintOnAttach(tintList: ColorStateList?, apply: (ColorStateList) -> Unit): Boolean =
    applyTintIfNeeded(context, tintList, apply)

/** The custom accent on the check mark or radio dot. */
fun CompoundButton.applyStateColors(context: Context) {
    applyTintIfNeeded(context, CompoundButtonCompat.getButtonTintList(this)) {
        CompoundButtonCompat.setButtonTintList(this, it)
    }
}

/** The app's font on the label and the custom accent on the check mark. */
fun CompoundButton.applyDefaultStyle(context: Context) {
    CustomFont.applyFont(this)
    applyStateColors(context)
}

/** The app's font for the text's style. */
fun TextView.applyFontStyle(context: Context) {
    if (!isInEditMode)
        CustomFont.applyFont(this)
}

/** The button font, and the custom accent on a button filled with the original accent. */
fun MaterialButton.applyAppearance(context: Context) {
    if (isInEditMode)
        return
    CustomFont.applyFallbackFont(this)
    applyTintIfNeeded(context, backgroundTintList) { backgroundTintList = it }
}

/**
 * Applies the font again once the view is attached (its context may have changed); a field for
 * editing ([forEdit]) also highlights selections in the custom accent.
 */
fun TextView.applyTextStyleOnAttach(forEdit: Boolean = false) {
    if (isInEditMode)
        return
    CustomFont.applyFont(this)
    if (forEdit)
        context.customAccentColor?.let { highlightColor = it.colorWithAlpha(0x66) }
}
