/*
 * Builds tap-target showcases for views and shows them at most once per string id, with the
 * dismissed state kept in the "material_showcaseview_prefs" preferences. A target is made with
 * createTarget or createTargetFromResources and passed to showForActivity, or to showForFragment,
 * which resolves a fragment-based default colour and delegates to the host toolbar activity.
 * showForActivity shows nothing unless the activity allows showcases, the id is not yet stored as
 * dismissed, and the id can be added to ShowcaseRegistry.showcaseIds. The view's callbacks write
 * status -1 on the dismissing actions and remove the id from the registry when the view goes away.
 */
package com.dorderio.core.util

import android.annotation.SuppressLint
import android.graphics.Color.BLACK
import android.graphics.Color.TRANSPARENT
import android.graphics.Color.WHITE
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.getInt
import com.dorderio.core.base.getPreferences
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getThemeColor
import com.dorderio.core.base.isDarkTheme
import com.dorderio.core.base.isLightColor
import com.dorderio.core.base.pixelsToDpInt
import com.dorderio.core.base.putInt2
import com.dorderio.core.base.resolveColor
import com.dorderio.core.base.resolveColorOfFragment
import com.getkeepsafe.taptargetview.TapTargetView
import com.getkeepsafe.taptargetview.TapTarget

/**
 * A description resource of 0 means no description, so null is passed on rather than resolving
 * resource 0.
 */
fun View.createTargetFromResources(@StringRes title: Int, @StringRes description: Int = 0, rectangle: Boolean = false) =
    createTarget(getStringRes(title), description.takeIf { it != 0 }?.let(::getStringRes), rectangle)

fun View.createTarget(title: CharSequence, description: CharSequence? = null, rectangle: Boolean = false): TapTarget {
    return TapTarget.forView(this, title, description).also {
        if (rectangle)
            // For a rectangular target the radius is half the smaller side, converted with
            // pixelsToDpInt, minus 4; if the smaller side converts to 48, the radius is 24 - 4 =
            // 20.
            it.targetRadius(pixelsToDpInt(minOf(width, height)).div(2) - 4)
    }
}

/**
 * Status -1 is the value isShowcaseShown treats as dismissed, so after this call the showcase is
 * no longer shown.
 */
fun @receiver:StringRes Int.markDismissed() {
    setShowcaseStatus(-1)
}

fun @receiver:StringRes Int.setShowcaseStatus(status: Int) {
    val prefs = getPreferences("material_showcaseview_prefs")
    // The key uses the resolved string text of the id plus the result of
    // AppHooks.stringProvider(), so two ids with the same text share one status.
    prefs.putInt2("status_" + getStringRes(this) + AppHooks.stringProvider(), status)
}

// True while the showcase has not been marked as dismissed (status -1)
fun @receiver:StringRes Int.isShowcaseShown() = getPreferences("material_showcaseview_prefs").getInt("status_" + getStringRes(this) + AppHooks.stringProvider()) != -1

/**
 * Returns null without showing anything when toolbarActivity() gives no activity; otherwise
 * returns what showForActivity returns.
 */
@SuppressLint("ResourceType")
fun Fragment.showForFragment(
    target: TapTarget,
    @StringRes showcaseId: Int? = null,
    // With no colour resource hooked up (0), the target keeps its own circle colour, as showForActivity's does.
    @ColorInt outerCircleColor: Int = if (AppHooks.pageIndex == 0) TRANSPARENT else (
        if (AppHooks.drawerIndex != 0) getThemeColor(activity, AppHooks.drawerIndex, resolveColorOfFragment(this, AppHooks.pageIndex))
        else resolveColorOfFragment(this, AppHooks.pageIndex)
    ).colorWithAlpha(AppHooks.requestCode),
    clickable: Boolean = true,
    longClickable: Boolean = false,
    dismissOnOuterCircleClick: Boolean = false,
    listener: ((TapTargetAction) -> Unit)? = null
) =
    toolbarActivity()?.showForActivity(target, showcaseId, outerCircleColor, clickable, longClickable, dismissOnOuterCircleClick, listener)

fun ToolbarActivity.showForActivity(
    target: TapTarget,
    @StringRes showcaseId: Int? = null,
    // With no colour resource hooked up (0), the target keeps its own circle colour.
    @ColorInt outerCircleColor: Int = if (AppHooks.pageIndex == 0) TRANSPARENT else (
        if (AppHooks.drawerIndex != 0) getThemeColor(this, AppHooks.drawerIndex, resolveColor(this, AppHooks.pageIndex))
        else resolveColor(this, AppHooks.pageIndex)
    ).colorWithAlpha(AppHooks.requestCode),
    clickable: Boolean = true,
    longClickable: Boolean = false,
    dismissOnOuterCircleClick: Boolean = false,
    listener: ((TapTargetAction) -> Unit)? = null
): TapTargetView? {
    // All three gates must pass: the activity flag, a stored status other than -1 (or no id at
    // all), and a successful add to the registry. The id, null included, stays registered until
    // onTargetDismissed removes it.
    if (shouldShowShowcase && (showcaseId == null || showcaseId.isShowcaseShown()) && ShowcaseRegistry.showcaseIds.add(showcaseId)) {
        if (outerCircleColor != TRANSPARENT) {
            target
                .outerCircleColorInt(outerCircleColor)
                .outerCircleAlpha(((outerCircleColor shr 24) and 0xFF) / 255f)
        }

        // A transparent circle counts as a dark background, since lightBackground requires a
        // non-transparent colour.
        val lightBackground = outerCircleColor != TRANSPARENT && outerCircleColor.isLightColor()
        val darkTheme = isDarkTheme
        // The inverse text attributes are used when theme and background disagree: a dark theme
        // over a light circle, or a light theme over a dark or transparent one. With a light theme
        // and a transparent circle, !(false || false) is true, so textColorPrimaryInverse is used.
        val attrTint = darkTheme && lightBackground || !(darkTheme || lightBackground)
        val tcFallback = if (lightBackground) BLACK else WHITE
        // If the attribute cannot be resolved, text falls back to black on a light circle and
        // white otherwise.
        val textColor = getThemeColor(this, if (attrTint) android.R.attr.textColorPrimaryInverse else android.R.attr.textColorPrimary, tcFallback)

        target.textColorInt(textColor)

        target
            .descriptionTextColorInt(getThemeColor(this, if (attrTint) android.R.attr.textColorSecondaryInverse else android.R.attr.textColorSecondary, tcFallback))
            .descriptionTextAlpha(0.9f)

        // The target is always drawn transparent with a shadow, whatever was set on it earlier.
        return TapTargetView.showFor(this,
            target
                .transparentTarget(true)
                .drawShadow(true),
            object : TapTargetView.Listener() {
                // A click dismisses and stores -1 only when clickable is set, but the listener
                // hears CLICK in every case.
                override fun onTargetClick(view: TapTargetView?) {
                    if (clickable) {
                        view?.dismiss(true)

                        if (showcaseId != null)
                            showcaseId.setShowcaseStatus(-1)
                    }

                    listener?.invoke(TapTargetAction.CLICK)
                }

                // Cancelling always dismisses and stores -1, with no flag to turn that off.
                override fun onTargetCancel(view: TapTargetView?) {
                    view?.dismiss(false)

                    if (showcaseId != null)
                        showcaseId.setShowcaseStatus(-1)

                    listener?.invoke(TapTargetAction.CANCEL)
                }

                // Removing the id lets the same showcase pass the registry gate again, though it
                // stays hidden if -1 was stored.
                override fun onTargetDismissed(view: TapTargetView?, userInitiated: Boolean) {
                    ShowcaseRegistry.showcaseIds.remove(showcaseId)

                    listener?.invoke(TapTargetAction.DISMISSED)
                }

                // Long clicks work like clicks but are gated by longClickable, which is false by
                // default.
                override fun onTargetLongClick(view: TapTargetView?) {
                    if (longClickable) {
                        view?.dismiss(true)

                        if (showcaseId != null)
                            showcaseId.setShowcaseStatus(-1)
                    }

                    listener?.invoke(TapTargetAction.LONG_CLICK)
                }

                // The outer circle dismisses only when dismissOnOuterCircleClick is set, and that
                // dismissal is not animated like a target click.
                override fun onOuterCircleClick(view: TapTargetView?) {
                    if (dismissOnOuterCircleClick) {
                        view?.dismiss(false)

                        if (showcaseId != null)
                            showcaseId.setShowcaseStatus(-1)
                    }

                    listener?.invoke(TapTargetAction.OUTER_CIRCLE_CLICK)
                }
            })
    }
    // Null means no view was shown because one of the gates failed.
    return null
}
