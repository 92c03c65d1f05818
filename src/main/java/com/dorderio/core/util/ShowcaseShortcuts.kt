package com.dorderio.core.util

import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity
import com.getkeepsafe.taptargetview.TapTarget

/*
 * Showcases: the one-time hints that circle a view and explain it (see ShowcaseHelpers.kt). Each showcase is tracked
 * under a string resource id, so that it stops appearing once the user has dismissed it.
 */

/** Whether the showcase [showcaseId] is to be shown: showcases are on and it has not been dismissed. */
fun shouldShowShowcase(@StringRes showcaseId: Int): Boolean = shouldShowShowcase && showcaseId.isShowcaseShown()

object ShowcaseHelpers {
    /** Whether the showcase [showcaseId] has not been dismissed yet. */
    @JvmStatic
    fun isShown(@StringRes showcaseId: Int): Boolean = showcaseId.isShowcaseShown()

    /** A showcase target circling this view, titled with the string [title] and described by [description] (0 for none). */
    fun View.tapTarget(@StringRes title: Int, @StringRes description: Int = 0): TapTarget = createTargetFromResources(title, description)

    /**
     * Shows [target] over the fragment as a tooltip unless [showcaseId] has been dismissed before; a
     * [dismissible] one closes on a tap on the target. [onTapTarget] hears what the user did.
     */
    fun Fragment.showTooltip(
        target: TapTarget,
        @StringRes showcaseId: Int,
        dismissible: Boolean = true,
        onTapTarget: ((TapTargetAction) -> Unit)? = null
    ) = showForFragment(target, showcaseId, clickable = dismissible, listener = onTapTarget)
}

/** A showcase target circling [view], titled with the string [title]. */
@JvmName("showcaseTargetOf")
fun showcaseTarget(view: View, @StringRes title: Int): TapTarget = view.createTargetFromResources(title)

fun View.showcaseTarget(@StringRes title: Int): TapTarget = createTargetFromResources(title)

fun showcaseFor(view: View, @StringRes title: Int): TapTarget = view.createTargetFromResources(title)

/** Shows the showcase over the fragment unless [showcaseId] has been dismissed before. */
fun Fragment.presentShowcase(
    target: TapTarget,
    @StringRes showcaseId: Int,
    dismissOnTargetClick: Boolean = true,
    dismissOnOutsideClick: Boolean = false
) = showForFragment(target, showcaseId, clickable = dismissOnTargetClick, dismissOnOuterCircleClick = dismissOnOutsideClick)

/** Shows the showcase over the fragment unless [showcaseId] has been dismissed before; it always animates in. */
fun Fragment.showShowcaseMessage(
    target: TapTarget,
    @StringRes showcaseId: Int,
    dismissOnTap: Boolean = true,
    @Suppress("UNUSED_PARAMETER") animate: Boolean = true
) = showForFragment(target, showcaseId, clickable = dismissOnTap)

/** Shows the showcase over the screen unless [showcaseId] has been dismissed before. */
fun ToolbarActivity.showShowcase(
    target: TapTarget,
    @StringRes showcaseId: Int,
    dismissible: Boolean = true,
    autoRemove: Boolean = false
) = showForActivity(target, showcaseId, clickable = dismissible, dismissOnOuterCircleClick = autoRemove)

/** A showcase target circling this view, titled with the string [title] and described by [description] (0 for none). */
fun View.tapTarget(@StringRes title: Int, @StringRes description: Int = 0): TapTarget = createTargetFromResources(title, description)

/** A showcase target circling this view with the texts given. */
fun View.textTapTarget(title: CharSequence, description: CharSequence? = null): TapTarget = createTarget(title, description)

/**
 * Shows [target] over the screen unless [showcaseId] has been dismissed before; a [cancelable] one
 * also closes on a tap outside. [listener] hears what the user did.
 */
fun ToolbarActivity.showcase(
    target: TapTarget,
    @StringRes showcaseId: Int,
    cancelable: Boolean = false,
    listener: ((TapTargetAction) -> Unit)? = null
) = showForActivity(target.cancelable(cancelable), showcaseId, listener = listener)
