package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton

/*
 * Small changes to views: visibility, spacing, insets, layout rules, the views inside a group, the
 * window, and the toolbar lifting as content scrolls under it.
 */

// Visibility

fun View.applyVisibility(visibility: Int) {
    this.visibility = visibility
}

fun View.changeVisibility(visibility: Int) {
    this.visibility = visibility
}

fun View.hide() {
    visibility = View.GONE
}

// Text and colours

fun TextView.applyText(text: CharSequence?) {
    this.text = text
}

fun TextView.applyText(@StringRes text: Int) = setText(text)

/** The text colour; a button's icon takes it too. */
fun TextView.applyTextColor(@ColorInt color: Int) {
    setTextColor(color)
    (this as? MaterialButton)?.iconTint = ColorStateList.valueOf(color)
}

fun View.backgroundRes(@DrawableRes resource: Int) = setBackgroundResource(resource)

var ImageView.imageId: Int
    @Deprecated(NO_GETTER_MESSAGE, level = DeprecationLevel.ERROR)
    get() = throwNoGetter()
    set(value) = setImageResource(value)

// Margins, padding and insets

var View.bottomMargin: Int
    get() = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
    set(value) {
        (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.bottomMargin = value
            layoutParams = it
        }
    }

fun View.applyBottomPadding(bottom: Int) = updatePadding(bottom = bottom)

/** Padding on every side, with the content still scrolling through it. */
fun RecyclerView.applyPadding(padding: Int) {
    setPadding(padding, padding, padding, padding)
    clipToPadding = false
}

/** [spacing] between and around the items. */
fun RecyclerView.applySpacing(spacing: Int) {
    applyPadding(spacing / 2)
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val half = spacing / 2
            outRect.set(half, half, half, half)
        }
    })
}

/** [spacing] between consecutive items. */
fun RecyclerView.addItemSpacing(spacing: Int) {
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.getChildAdapterPosition(view) > 0)
                outRect.top = spacing
        }
    })
}

/** Top padding of [padding] plus the status bar's height, kept as the insets change. */
fun View.applyTopInsets(padding: Int) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        view.updatePadding(top = padding + insets.getInsets(WindowInsetsCompat.Type.systemBars()).top)
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

// Layout rules of a RelativeLayout child

fun RelativeLayout.LayoutParams.alignTop(@IdRes id: Int) = alignTopToId(id)

fun RelativeLayout.LayoutParams.alignBottom(@IdRes id: Int) = alignBottomToId(id)

fun RelativeLayout.LayoutParams.alignEnd(@IdRes id: Int) = alignEndToId(id)

fun RelativeLayout.LayoutParams.alignBelow(@IdRes id: Int) = belowId(id)

/** Lines the view up with the AI logo view ([logoId]): the same start and end. */
fun RelativeLayout.LayoutParams.alignWithLogo(@IdRes logoId: Int = R.id.cvLogoAi) {
    addRule(RelativeLayout.ALIGN_START, logoId)
    addRule(RelativeLayout.ALIGN_END, logoId)
}

fun RelativeLayout.LayoutParams.clearLogoAlignment() {
    removeRule(RelativeLayout.ALIGN_START)
    removeRule(RelativeLayout.ALIGN_END)
}

// The views inside a group

/** The group's direct children. */
fun View.childrenRecursive(): Sequence<View> = ViewChildrenSequence(this)

/** Every view inside the group, at any depth, parents before their children. */
val View.childrenRecursive: Sequence<View>
    get() = ViewChildrenRecursiveSequence(this)

fun View.childrenRecursively(): Sequence<View> = ViewChildrenRecursiveSequence(this)

fun View.descendants(): Sequence<View> = ViewChildrenRecursiveSequence(this)

fun allDescendants(view: View): Sequence<View> = ViewChildrenRecursiveSequence(view)

/** The bottom sheet behaviour of the view or of the nearest parent that has one. */
fun View.findBottomSheetBehavior(): BottomSheetBehavior<View>? {
    var current: View? = this
    while (current != null) {
        val behavior = (current.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior
        @Suppress("UNCHECKED_CAST")
        if (behavior is BottomSheetBehavior<*>)
            return behavior as BottomSheetBehavior<View>
        current = current.parent as? View
    }
    return null
}

// Window

fun Activity.keepScreenOn() = window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

fun Activity.clearKeepScreenOn() = window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

/**
 * Hides the status bar and, unless [keepNavigationBar], the navigation bar; a swipe from the edge
 * shows them for a moment.
 */
fun Activity.hideSystemUi(keepNavigationBar: Boolean = false) {
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    controller.hide(if (keepNavigationBar) WindowInsetsCompat.Type.statusBars() else WindowInsetsCompat.Type.systemBars())
}

/** Closes the progress dialog; screens other than toolbar activities have none. */
fun Activity.hideProgress(): Boolean = (this as? ToolbarActivity)?.hideProgress() ?: false

fun Context.displayMetrics(): DisplayMetrics = resources.displayMetrics

@JvmName("displayMetricsOf")
fun displayMetrics(context: Context): DisplayMetrics = context.resources.displayMetrics

fun Context.getDisplayMetrics(): DisplayMetrics = resources.displayMetrics

// Toolbar lifting

/**
 * Lifts the toolbar activity's app bar while [recyclerView] is scrolled away from its top, and
 * lowers it at the top. Gives the listener, for detachToolbarScrollListener.
 */
private fun ToolbarActivity?.toolbarScrollListener(): RecyclerView.OnScrollListener =
    object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            this@toolbarScrollListener?.appBarLayout?.setLifted(recyclerView.canScrollVertically(-1))
        }
    }

fun Fragment.attachToolbarScrollListener(recyclerView: RecyclerView): RecyclerView.OnScrollListener =
    (activity as? ToolbarActivity).toolbarScrollListener().also { recyclerView.addOnScrollListener(it) }

fun Activity.attachToolbarScrollListener(recyclerView: RecyclerView): RecyclerView.OnScrollListener =
    (this as? ToolbarActivity).toolbarScrollListener().also { recyclerView.addOnScrollListener(it) }

fun detachToolbarScrollListener(recyclerView: RecyclerView?, listener: RecyclerView.OnScrollListener?) {
    if (listener != null)
        recyclerView?.removeOnScrollListener(listener)
}

// Views of a fragment's layout, found on first read (null while there is no view)

fun <V : View> Fragment.compositeView(@IdRes id: Int): Lazy<V?> = FragmentLazyView(this, id, true)

fun <V : View> Fragment.compositeViewDo(@IdRes id: Int): Lazy<V?> = FragmentLazyView(this, id, true)
