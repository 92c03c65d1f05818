/*
 * Resolves theme colours for contexts, views and fragments, most of them through attributeColor,
 * which asks MaterialColors for a theme attribute and returns a fallback when the theme lacks it.
 * A null or detached context falls back to appContext, so colours then follow the app's theme.
 * Accent, on-accent and on-primary colours consult AppHooks.selectedId first, letting a workspace
 * accent override the theme. Primary, secondary and icon colours chain their fallbacks to the
 * accent or to colour resources. Dark-theme checks read the night bits of the configuration's
 * uiMode, and many short functions and properties are aliases that call these few resolvers.
 */
package com.dorderio.core.base

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dorderio.businesscards.R
import com.dorderio.core.util.withAlpha
import com.google.android.material.color.MaterialColors

/**
 * The colour of theme attribute [attr] in [context]'s theme (the app's theme without a context),
 * or [fallback] when the theme does not set it.
 */
@ColorInt
fun attributeColor(context: Context?, @AttrRes attr: Int, @ColorInt fallback: Int): Int =
    MaterialColors.getColor(context ?: appContext, attr, fallback)

/**
 * Three more names for attributeColor, with the same null-context fallback.
 */
@ColorInt
fun getThemeColor(context: Context?, @AttrRes attr: Int, @ColorInt fallback: Int): Int = attributeColor(context, attr, fallback)

@JvmName("themeColorOf")
@ColorInt
fun Context.themeColor(@AttrRes attr: Int, @ColorInt fallback: Int): Int = attributeColor(this, attr, fallback)

@ColorInt
fun themeColor(context: Context?, @AttrRes attr: Int, @ColorInt fallback: Int): Int = attributeColor(context, attr, fallback)

/**
 * The colour resource [id], resolved against [context]'s theme (night variants included).
 */
@ColorInt
fun resolveColor(context: Context?, @ColorRes id: Int): Int = ContextCompat.getColor(context ?: appContext, id)

/**
 * With no context the colour resolves against appContext, so it follows the app context rather
 * than any activity.
 */
@ColorInt
fun resolveColor(@ColorRes id: Int): Int = resolveColor(null, id)

/**
 * Before the fragment is attached its context is null, and the app's colour is returned.
 */
@ColorInt
fun resolveColor(fragment: Fragment, @ColorRes id: Int): Int = resolveColor(fragment.context, id)

@JvmName("resolveColorOf")
@ColorInt
fun Context.resolveColor(@ColorRes id: Int): Int = resolveColor(this, id)

@JvmName("resolveColorOfFragmentNow")
@ColorInt
fun Fragment.resolveColorOfFragment(@ColorRes id: Int): Int = resolveColor(context, id)

@ColorInt
fun resolveColorOfFragment(fragment: Fragment, @ColorRes id: Int): Int = resolveColor(fragment.context, id)

@JvmName("resolveColorOfViewNow")
@ColorInt
fun View.resolveColorOfView(@ColorRes id: Int): Int = resolveColor(context, id)

@ColorInt
fun resolveColorOfView(view: View, @ColorRes id: Int): Int = resolveColor(view.context, id)

@ColorInt
fun colorOf(context: Context?, @ColorRes id: Int): Int = resolveColor(context, id)

@JvmName("colorOfContext")
@ColorInt
fun Context.colorOf(@ColorRes id: Int): Int = resolveColor(this, id)

@JvmName("colorOfView")
@ColorInt
fun View.colorOf(@ColorRes id: Int): Int = resolveColor(context, id)

@JvmName("colorOfFragment")
@ColorInt
fun Fragment.colorOf(@ColorRes id: Int): Int = resolveColor(context, id)

@ColorInt
fun Context.color(@ColorRes id: Int): Int = resolveColor(this, id)

@ColorInt
fun Fragment.color(@ColorRes id: Int): Int = resolveColor(context, id)

@ColorInt
fun color(view: View, @ColorRes id: Int): Int = resolveColor(view.context, id)

@ColorInt
fun Context.colorCompat(@ColorRes id: Int): Int = resolveColor(this, id)

@ColorInt
fun colorFor(context: Context?, @ColorRes id: Int): Int = resolveColor(context, id)

@ColorInt
fun Context.colorRes(@ColorRes id: Int): Int = resolveColor(this, id)

@ColorInt
fun View.themedColor(@ColorRes id: Int): Int = resolveColor(context, id)

@ColorInt
fun Fragment.themedColor(@ColorRes id: Int): Int = resolveColor(context, id)

// Accent

/**
 * The accent colour chosen for the current workspace (its white-label highlight), or null when the
 * theme's own accent applies.
 */
val Context?.customAccentColor: Int?
    get() = AppHooks.selectedId

/**
 * Neither form reads its receiver; any context, or none, gives the same value.
 */
fun Context.customAccentColor(): Int? = AppHooks.selectedId

/**
 * The theme's accent colour, ignoring any workspace accent.
 */
@ColorInt
fun originalAccentColor(context: Context?): Int =
    attributeColor(context, androidx.appcompat.R.attr.colorAccent, resolveColor(context, R.color.accent))

/**
 * The theme accent comes from colorAccent, or else from R.color.accent resolved in the same
 * context; that fallback is resolved on every call, even when the attribute is set.
 */
@JvmName("originalAccentColorOf")
@ColorInt
fun Context.originalAccentColor(): Int = originalAccentColor(this)

/**
 * A nullable receiver, so a null context can still ask and gets the app theme's accent.
 */
val Context?.originalAccentColor: Int
    @ColorInt get() = originalAccentColor(this)

/**
 * The workspace accent when one is set, else the theme's accent.
 */
@ColorInt
fun accentColor(context: Context? = null): Int = AppHooks.selectedId ?: originalAccentColor(context)

@JvmName("accentColorOf")
@ColorInt
fun Context.accentColor(): Int = accentColor(this)

/**
 * Accent shortcuts for every holder follow; all end in accentColor, so a set workspace accent wins
 * over any theme.
 */
val Context?.accentColor: Int
    @ColorInt get() = accentColor(this)

val View.accentColor: Int
    @ColorInt get() = accentColor(context)

/**
 * Reads with no context, so only the workspace accent or the app theme's accent can result.
 */
val colorAccent: Int
    @ColorInt get() = accentColor(null)

val Fragment.accentColorOfFragment: Int
    @ColorInt get() = accentColor(context)

@ColorInt
fun accentColorOfFragment(fragment: Fragment?): Int = accentColor(fragment?.context)

val View.accentColorOfView: Int
    @ColorInt get() = accentColor(context)

@JvmName("accentColorOfViewNow")
@ColorInt
fun View.accentColorOfView(): Int = accentColor(context)

@ColorInt
fun accentColorOfView(view: View): Int = accentColor(view.context)

@ColorInt
fun highlightColor(context: Context?): Int = accentColor(context)

@ColorInt
fun highlightColor(fragment: Fragment): Int = accentColor(fragment.context)

/**
 * Text and icon colour on the theme's accent.
 */
@ColorInt
fun Context.originalColorOnAccent(): Int =
    attributeColor(this, com.google.android.material.R.attr.colorOnSecondary, Color.WHITE)

/**
 * Null falls back to appContext before the extension is called, since that extension needs a
 * non-null receiver.
 */
val Context?.originalColorOnAccent: Int
    @ColorInt get() = (this ?: appContext).originalColorOnAccent()

/**
 * Text and icon colour on [accentColor]: for a workspace accent, black or white, whichever reads
 * better.
 */
@ColorInt
fun colorOnAccent(context: Context? = null): Int =
    AppHooks.selectedId?.let { if (isLightColor(it)) Color.BLACK else Color.WHITE }
        ?: (context ?: appContext).originalColorOnAccent()

/**
 * When AppHooks.selectedId is set, the result is black if isLightColor accepts it and white
 * otherwise, whatever the theme says; only without it does colorOnSecondary apply.
 */
@JvmName("colorOnAccentOf")
@ColorInt
fun Context.colorOnAccent(): Int = colorOnAccent(this)

val View.colorOnAccent: Int
    @ColorInt get() = colorOnAccent(context)

val View.colorOnAccentOfView: Int
    @ColorInt get() = colorOnAccent(context)

@ColorInt
fun colorOnAccentOfView(view: View): Int = colorOnAccent(view.context)

// Primary

@ColorInt
fun primaryColor(context: Context?): Int =
    attributeColor(context, androidx.appcompat.R.attr.colorPrimary, accentColor(context))

/**
 * Falls back to accentColor when the theme sets no colorPrimary, so such a theme shows the
 * workspace accent if one is set.
 */
@JvmName("primaryColorOf")
@ColorInt
fun Context.primaryColor(): Int = primaryColor(this)

@ColorInt
fun primaryColor(view: View): Int = primaryColor(view.context)

@JvmName("primaryColorOfFragmentNow")
@ColorInt
fun Fragment.primaryColor(): Int = primaryColor(context)

val View.primaryColor: Int
    @ColorInt get() = primaryColor(context)

val Fragment.primaryColorOfFragment: Int
    @ColorInt get() = primaryColor(context)

/**
 * White when the theme has no colorOnPrimary.
 */
@ColorInt
fun Context.colorOnPrimary(): Int = attributeColor(this, com.google.android.material.R.attr.colorOnPrimary, Color.WHITE)

val Fragment.colorOnPrimaryOfFragment: Int
    @ColorInt get() = (context ?: appContext).colorOnPrimary()

/**
 * The on-primary colour while a workspace accent is set, else null so the theme's own applies.
 */
val Context?.customColorOnPrimary: Int?
    get() = if (AppHooks.selectedId != null) (this ?: appContext).colorOnPrimary() else null

/**
 * Null-safe entry for plain calls; the property also maps null to appContext.
 */
fun customColorOnPrimary(context: Context?): Int? = (context ?: appContext).customColorOnPrimary

/**
 * Falls back to the accent, like primaryColor.
 */
@ColorInt
fun Context.secondaryColor(): Int = attributeColor(this, com.google.android.material.R.attr.colorSecondary, accentColor(this))

/**
 * The theme's primary colour.
 */
@ColorInt
fun themeColor(context: Context?): Int = primaryColor(context)

/**
 * Unlike themeColor(context, attr, fallback) above, these one-argument forms return the primary
 * colour.
 */
@ColorInt
fun themeColor(fragment: Fragment): Int = primaryColor(fragment.context)

val Context?.themeColor: Int
    @ColorInt get() = primaryColor(this)

// Text and icons

@ColorInt
fun textColorPrimary(context: Context?): Int =
    attributeColor(context, android.R.attr.textColorPrimary, if (isDarkTheme(context)) Color.WHITE else Color.BLACK)

/**
 * The fallback is white on the dark theme and black on the light one, judged from the same
 * context's uiMode.
 */
@JvmName("textColorPrimaryOf")
@ColorInt
fun Context.textColorPrimary(): Int = textColorPrimary(this)

val Context?.textColorPrimary: Int
    @ColorInt get() = textColorPrimary(this)

val Context?.textColorSecondary: Int
    @ColorInt get() = secondaryTextColor(this)

@ColorInt
fun Context.textColor(): Int = textColorPrimary(this)

@ColorInt
fun Context.defaultTextColor(): Int = textColorPrimary(this)

/**
 * Without textColorSecondary, the primary text colour is used with alpha 0x8A, which is 138 of
 * 255, about 54 percent.
 */
@ColorInt
fun secondaryTextColor(context: Context?): Int =
    attributeColor(context, android.R.attr.textColorSecondary, textColorPrimary(context).withAlpha(0x8A))

@JvmName("secondaryTextColorOf")
@ColorInt
fun Context.secondaryTextColor(): Int = secondaryTextColor(this)

/**
 * Titles share the primary text colour.
 */
val Context?.titleColor: Int
    @ColorInt get() = textColorPrimary(this)

@ColorInt
fun titleColor(context: Context?): Int = textColorPrimary(context)

/**
 * Colour of icons in their active state (the app's iconActive attribute).
 */
@ColorInt
fun iconColorActive(context: Context? = null): Int =
    attributeColor(context, R.attr.iconActive, resolveColor(context, R.color.iconActive))

/**
 * Falls back to R.color.iconActive when the theme lacks iconActive; the inactive pair below
 * mirrors this.
 */
@JvmName("iconColorActiveOf")
@ColorInt
fun Context.iconColorActive(): Int = iconColorActive(this)

val Context?.iconColorActive: Int
    @ColorInt get() = iconColorActive(this)

/**
 * Colour of icons in their inactive state (the app's iconInactive attribute).
 */
@ColorInt
fun iconColorInactive(context: Context? = null): Int =
    attributeColor(context, R.attr.iconInactive, resolveColor(context, R.color.iconInactive))

@JvmName("iconColorInactiveOf")
@ColorInt
fun Context.iconColorInactive(): Int = iconColorInactive(this)

val Context?.iconColorInactive: Int
    @ColorInt get() = iconColorInactive(this)

@ColorInt
fun Context.iconColor(): Int = iconColorActive(this)

@ColorInt
fun Context.defaultIconColor(): Int = iconColorActive(this)

@ColorInt
fun Context.iconTint(): Int = iconColorActive(this)

/**
 * Unlike iconColor and iconTint, this follows the accent, and so any workspace accent.
 */
@ColorInt
fun Context.highlightIconColor(): Int = accentColor(this)

@ColorInt
fun inactiveColor(context: Context?): Int = iconColorInactive(context)

@ColorInt
fun Context.neutral(): Int = iconColorInactive(this)

@ColorInt
fun Context.neutralSelected(): Int = iconColorActive(this)

/**
 * Tabs: the selected one takes the accent, the others the inactive icon colour.
 */
@ColorInt
fun activeTabColor(context: Context?): Int = accentColor(context)

@ColorInt
fun inactiveTabColor(context: Context?): Int = iconColorInactive(context)

/**
 * Button text uses the on-primary colour, not colorOnAccent.
 */
@ColorInt
fun Context.buttonTextColor(): Int = colorOnPrimary()

/**
 * The colour the TextView draws with in its current state, which can differ from its default when
 * a colour state list is set.
 */
@ColorInt
fun TextView.contentColor(): Int = currentTextColor

/**
 * Size of toolbar and list icons in pixels (24dp).
 */
fun iconSize(context: Context?): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, (context ?: appContext).resources.displayMetrics).toInt()

// Backgrounds and surfaces

@ColorInt
fun backgroundColor(context: Context?): Int =
    attributeColor(context, android.R.attr.colorBackground, resolveColor(context, R.color.background))

/**
 * The background comes from android:colorBackground, or else from R.color.background.
 */
@ColorInt
fun backgroundColor(view: View): Int = backgroundColor(view.context)

@JvmName("backgroundColorOf")
@ColorInt
fun Context.backgroundColor(): Int = backgroundColor(this)

val Fragment.backgroundColor: Int
    @ColorInt get() = backgroundColor(context)

@ColorInt
fun themeBackgroundColor(context: Context? = null): Int = backgroundColor(context)

@JvmName("themeBackgroundColorOf")
@ColorInt
fun Context.themeBackgroundColor(): Int = backgroundColor(this)

@ColorInt
fun Context.colorBackground(): Int = backgroundColor(this)

@ColorInt
fun Context.pageBackgroundColor(): Int = backgroundColor(this)

/**
 * Returns the accent colour itself, workspace override included.
 */
@ColorInt
fun Context.accentBackgroundColor(): Int = accentColor(this)

/**
 * Whether the light theme is showing.
 */
fun Context.inLight(): Boolean = !isDarkTheme

@ColorInt
fun defaultBackgroundColorOfFragment(fragment: Fragment): Int = backgroundColor(fragment.context)

val View.defaultBackgroundColorOfView: Int
    @ColorInt get() = backgroundColor(context)

/**
 * The window background's colour, or the theme background when the window has a picture.
 */
@ColorInt
fun windowBackgroundColor(fragment: Fragment): Int =
    (fragment.activity?.window?.decorView?.background as? ColorDrawable)?.color ?: backgroundColor(fragment.context)

/**
 * Reads R.color.darkThemeBackground without checking isDarkTheme, so it gives the same resource in
 * either mode unless the resource has a night variant.
 */
@ColorInt
fun darkBackgroundColor(context: Context?): Int = resolveColor(context, R.color.darkThemeBackground)

val Context?.darkBackgroundColor: Int
    @ColorInt get() = darkBackgroundColor(this)

/**
 * A three-step chain: colorSurface, then colorBackground, then R.color.background.
 */
@ColorInt
private fun surfaceColor(context: Context?): Int =
    attributeColor(context, com.google.android.material.R.attr.colorSurface, backgroundColor(context))

val Context?.surfaceColor: Int
    @ColorInt get() = surfaceColor(this)

val Fragment.surfaceColorOfFragment: Int
    @ColorInt get() = surfaceColor(context)

@ColorInt
fun surfaceColorOfFragment(fragment: Fragment): Int = surfaceColor(fragment.context)

val View.surfaceColorOfView: Int
    @ColorInt get() = surfaceColor(context)

@ColorInt
fun Context.componentBackgroundColor(): Int = surfaceColor(this)

@ColorInt
fun Context.colorPopupBackground(): Int = surfaceColor(this)

/**
 * Resolved from the view's context, so it follows that view's theme.
 */
@ColorInt
fun refreshBackgroundColor(view: View): Int = surfaceColor(view.context)

/**
 * Grey for image placeholders: the text colour at 12% over the background.
 */
@ColorInt
fun Context.colorPlaceholder(): Int = textColorPrimary(this).withAlpha(0x1F)

/**
 * Without colorOutline the secondary text colour is used, which may itself be the primary text at
 * about 54 percent.
 */
@ColorInt
fun outlineColor(context: Context?): Int =
    attributeColor(context, com.google.android.material.R.attr.colorOutline, secondaryTextColor(context))

@ColorInt
fun Context.borderColor(): Int = outlineColor(this)

val Fragment.strokeColorOfFragment: Int
    @ColorInt get() = outlineColor(context)

/**
 * The status bar colour of the window this view is in.
 */
val View.systemUiColor: Int
    /**
     * Falls back to the primary colour when findActivity returns null for this view's context.
     */
    @ColorInt get() = context.findActivity()?.window?.statusBarColor ?: primaryColor(context)

// Dark theme

/**
 * Whether the night (dark) theme is showing.
 */
fun isDarkTheme(context: Context?): Boolean =
    (context ?: appContext).resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

/**
 * Example for isDarkTheme: uiMode 0x21 (night yes with normal type) masked with 0x30 gives 0x20,
 * so true; 0x11 gives 0x10, so false. The getter is renamed because it would otherwise compile to
 * isDarkTheme(Context), the same as the function.
 */
val Context?.isDarkTheme: Boolean
    @JvmName("isDarkThemeValue")
    get() = isDarkTheme(this)

val Context?.isNightMode: Boolean
    get() = isDarkTheme(this)

/**
 * The negation of isDarkTheme, so an undefined night mode counts as light.
 */
fun Context.isLightTheme(): Boolean = !isDarkTheme(this)

/**
 * A detached fragment has no context and reports the app's mode.
 */
fun isDarkTheme(fragment: Fragment): Boolean = isDarkTheme(fragment.context)

@JvmName("isDarkThemeOfFragmentNow")
fun Fragment.isDarkTheme(): Boolean = isDarkTheme(context)

val Fragment.isDarkTheme: Boolean
    @JvmName("isDarkThemeOfFragmentValue")
    get() = isDarkTheme(context)

val Fragment.isDarkThemeOfFragment: Boolean
    get() = isDarkTheme(context)

/**
 * Renamed because the isDarkThemeOfFragment property getter above already takes the JVM name
 * isDarkThemeOfFragment(Fragment).
 */
@JvmName("isDarkThemeOfFragmentOf")
fun Fragment.isDarkThemeOfFragment(): Boolean = isDarkTheme(context)
