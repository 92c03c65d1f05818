package com.dorderio.core.util

import android.graphics.Rect
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EdgeEffect
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.findActivity

/*
 * Views: waiting for layout, images and tints, backgrounds, paddings and margins, visibility, layout rules and clicks.
 */

// region Images and tints

/** Tints the image; 0 removes the tint. */
fun ImageView.setImageTint(@ColorInt color: Int) {
    tint = color
}

@JvmName("setImageTintOf")
fun setImageTint(view: ImageView, @ColorInt color: Int) = view.setImageTint(color)

fun ImageView.setImageTintColor(@ColorInt color: Int) = setImageTint(color)

fun ImageView.setImageColor(@ColorInt color: Int) = setImageTint(color)

/** The tint of the image; 0 when there is none, and setting 0 removes it. */
@get:ColorInt
var ImageView.tintColor: Int
    get() = tint
    set(@ColorInt value) {
        tint = value
    }

/** Shows the drawable [resId]; 0 clears the image. */
fun ImageView.setImageRes(@DrawableRes resId: Int) = setImageResource(resId)

fun ImageView.setDrawable(@DrawableRes resId: Int) = setImageResource(resId)

fun ImageView.setImageFromResource(@DrawableRes resId: Int) = setImageResource(resId)

fun ImageView.setImageResourceId(@DrawableRes resId: Int) = setImageResource(resId)

/** Shows the drawable [resId] as the view's icon: a button's icon, an image view's image or a label's start drawable. */
fun View.setIcon(@DrawableRes resId: Int) {
    when (this) {
        is com.google.android.material.button.MaterialButton -> setIconResource(resId)
        is ImageView -> setImageResource(resId)
        is android.widget.TextView -> setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0)
    }
}

fun android.widget.TextView.setDrawableStartResWithIntrinsicBounds(@DrawableRes resId: Int) =
    setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0)

/** Tints the background; 0 removes the tint. */
fun View.setBackgroundTint(@ColorInt color: Int) {
    backgroundTint = color
}

@JvmName("setBackgroundTintOf")
fun setBackgroundTint(view: View, @ColorInt color: Int) = view.setBackgroundTint(color)

fun View.setBackgroundRes(@DrawableRes resId: Int) = setBackgroundResource(resId)

/** Fills the background with the colour [colorRes]; 0 removes the background. */
fun View.setBackgroundColorRes(@ColorRes colorRes: Int) {
    if (colorRes == 0) background = null else setBackgroundColor(ContextCompat.getColor(context, colorRes))
}

fun setPagerBackground(pager: View, @ColorInt color: Int) = pager.setBackgroundColor(color)

fun Menu.setMenuTint(@ColorInt color: Int) {
    tint = color
}

@JvmName("setMenuTintOf")
fun setMenuTint(menu: Menu, @ColorInt color: Int) = menu.setMenuTint(color)

fun MenuItem.setMenuItemTint(@ColorInt color: Int) {
    tint = color
}

/** Colours the glow shown when the list is scrolled past its ends; 0 keeps the theme's colour. */
fun RecyclerView.setEdgeEffectColor(@ColorInt color: Int) {
    edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect =
            super.createEdgeEffect(view, direction).also { if (color != 0) it.color = color }
    }
}

// endregion

// region Paddings and margins

fun View.setPaddingTop(padding: Int) = setPadding(paddingLeft, padding, paddingRight, paddingBottom)

fun View.setPaddingTop(padding: Number) = setPaddingTop(padding.toInt())

@JvmName("setPaddingTopOf")
fun setPaddingTop(view: View, padding: Int) = view.setPaddingTop(padding)

fun View.setPaddingBottom(padding: Int) = setPadding(paddingLeft, paddingTop, paddingRight, padding)

fun View.setPaddingBottom(padding: Number) = setPaddingBottom(padding.toInt())

@JvmName("setPaddingBottomOf")
fun setPaddingBottom(view: View, padding: Int) = view.setPaddingBottom(padding)

fun View.setPaddingLeft(padding: Int) = setPadding(padding, paddingTop, paddingRight, paddingBottom)

fun View.setPaddingRight(padding: Int) = setPadding(paddingLeft, paddingTop, padding, paddingBottom)

fun View.setPaddingHorizontal(padding: Int) = setPadding(padding, paddingTop, padding, paddingBottom)

fun View.setPaddingHorizontal(padding: Number) = setPaddingHorizontal(padding.toInt())

fun View.setHorizontalPadding(padding: Int) = setPaddingHorizontal(padding)

fun View.setTopPadding(padding: Int) = setPaddingTop(padding)

fun View.setTopPadding(padding: Number) = setPaddingTop(padding.toInt())

fun View.setBottomPadding(padding: Int) = setPaddingBottom(padding)

fun View.setBottomPadding(padding: Number) = setPaddingBottom(padding.toInt())

fun View.setStartPadding(padding: Int) = setPaddingRelative(padding, paddingTop, paddingEnd, paddingBottom)

/** Leaves [inset] free above the content. */
fun View.setTopInset(inset: Int) = setPaddingTop(inset)

/** Leaves [spacing] free below the content, for a bar that floats over it. */
fun View.setBottomSpacing(spacing: Int) = setPaddingBottom(spacing)

/** The same padding on every side; the content scrolls through it. */
fun ViewGroup.setContentPadding(padding: Int) {
    setPadding(padding, padding, padding, padding)
    clipToPadding = false
}

fun ViewGroup.setContentPadding(padding: Number) = setContentPadding(padding.toInt())

fun View.setMarginBottom(margin: Int) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.bottomMargin = margin
        layoutParams = it
    }
}

fun View.setMarginBottom(margin: Number) = setMarginBottom(margin.toInt())

fun ViewGroup.MarginLayoutParams.setMargin(margin: Int) = setMargins(margin, margin, margin, margin)

fun ViewGroup.MarginLayoutParams.setAllMargins(margin: Int) = setMargin(margin)

fun setMargins(params: ViewGroup.MarginLayoutParams, margin: Int) = params.setMargin(margin)

fun ViewGroup.MarginLayoutParams.setHorizontalMargins(margin: Int) {
    leftMargin = margin
    rightMargin = margin
    marginStart = margin
    marginEnd = margin
}

/** Leaves [spacing] between neighbouring items across the list. */
fun RecyclerView.setHorizontalSpacing(spacing: Int) = addItemDecoration(object : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left += spacing / 2
        outRect.right += spacing - spacing / 2
    }
})

/** Leaves [spacing] between neighbouring items along the list. */
fun RecyclerView.setVerticalSpacing(spacing: Int) = addItemDecoration(object : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.top += spacing / 2
        outRect.bottom += spacing - spacing / 2
    }
})

// endregion

// region Layout rules

fun RelativeLayout.LayoutParams.toEndOf(@IdRes anchor: Int) = addRule(RelativeLayout.END_OF, anchor)

fun RelativeLayout.LayoutParams.setBelow(@IdRes anchor: Int) = addRule(RelativeLayout.BELOW, anchor)

/** The view whose start edge this view's start edge lines up with. */
@get:IdRes
var RelativeLayout.LayoutParams.startAlignId: Int
    get() = getRule(RelativeLayout.ALIGN_START)
    set(@IdRes value) = addRule(RelativeLayout.ALIGN_START, value)

// endregion

// region Visibility

/** Sets [visibility] (View.VISIBLE, INVISIBLE or GONE) when it differs from the current one. */
fun View.updateVisibility(visibility: Int) {
    if (this.visibility != visibility) this.visibility = visibility
}

fun View.setViewVisibility(visibility: Int) = updateVisibility(visibility)

fun View.setVisibilityOf(visibility: Int) = updateVisibility(visibility)

fun setVisibility(view: View?, visibility: Int) {
    view?.updateVisibility(visibility)
}

/** Fades the view in or out to [visibility]. */
fun View.setVisibilityAnimated(visibility: Int) {
    animate().cancel()
    if (this.visibility == visibility) {
        alpha = 1f
        return
    }

    if (visibility == View.VISIBLE) {
        alpha = 0f
        this.visibility = View.VISIBLE
        animate().alpha(1f).setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
    } else
        animate().alpha(0f).setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
            .withEndAction {
                this.visibility = visibility
                alpha = 1f
            }
}

// endregion

// region Compound buttons

/** Applies the app's style to the button again, such as after the accent colour changed. */
fun android.widget.CompoundButton.refreshStyle() = applyDefaultStyle(context)

/** Applies the app's state colours to the button again. */
fun android.widget.CompoundButton.refreshStateColors() = applyStateColors(context)

// endregion

// region Hosts and clicks

/** The toolbar screen that shows this view, if any. */
fun toolbarActivityOf(view: View): ToolbarActivity? = view.context.findActivity() as? ToolbarActivity

/** The toolbar activity this context belongs to, if any. */
fun Context.toolbarActivity(): ToolbarActivity? = findActivity() as? ToolbarActivity

val View.toolbarOfView: ToolbarActivity? get() = toolbarActivityOf(this)

val Fragment.toolbarOfView: ToolbarActivity? get() = view?.let { toolbarActivityOf(it) } ?: activity as? ToolbarActivity

/** The context of the fragment's views, or else that of the fragment; fails when it has neither. */
val Fragment.viewContext: android.content.Context get() = view?.context ?: requireContext()

/** Whether the fragment is on screen, so that progress it shows is seen. */
val Fragment.showProgress: Boolean get() = isAdded && isVisible

/** The context of the holder's views. */
val androidx.recyclerview.widget.RecyclerView.ViewHolder.viewContext: android.content.Context get() = itemView.context

/** Calls [onClick] with the holder's position when [view] is tapped, while the holder shows an item. */
fun androidx.recyclerview.widget.RecyclerView.ViewHolder.onClick(view: View, onClick: (position: Int) -> Unit) =
    view.setOnClickListener {
        val position = bindingAdapterPosition
        if (position != androidx.recyclerview.widget.RecyclerView.NO_POSITION) onClick(position)
    }

/** The root of the fragment's views, while it has them. */
val Fragment.rootView: View? get() = view

fun View.onClick(onClick: () -> Unit) = setOnClickListener { onClick() }

// endregion
