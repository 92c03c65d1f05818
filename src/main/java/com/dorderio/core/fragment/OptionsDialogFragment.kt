/*
 * Shows a list of TitledIconInfo options in a dialog presented as a sheet, as a grid when
 * spanCount exceeds one and as a single column otherwise. Once the view is created, the dialog
 * title is aligned by titleGravity and filled in. Each row is bound by BaseViewHolder. It takes
 * the icon colour from getItemIconAttr and getIconTint and applies textColorAttr to the title.
 * When adaptiveIcons is on, it splits adaptive icons into background and foreground and adjusts
 * the content padding of a ShapeableImageView.
 */
package com.dorderio.core.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.core.view.isVisible
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.iconColorActive
import com.dorderio.core.base.iconColorInactive
import com.dorderio.core.base.resolveColor
import com.dorderio.core.base.resolveColorOfFragment
import com.dorderio.core.util.lazyFragment
import com.dorderio.core.util.setImageResourceId
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.setTextResource
import com.dorderio.core.util.setTextViewTint
import com.google.android.material.imageview.ShapeableImageView
import com.dorderio.businesscards.R
import kotlin.LazyThreadSafetyMode

/**
 * A subclass of [RecyclerDialogFragment] that handles options in a chooser dialog.
 */
abstract class OptionsDialogFragment<T : TitledIconInfo> : RecyclerDialogFragment<T>() {

    /**
     * A spanCount above 1 picks the grid layouts here and for items, so a spanCount of 1 or 0
     * gives the plain list.
     */
    override val layoutResId: Int
        get() = if (spanCount > 1) R.layout.dialog_options_grid else R.layout.dialog_options

    override fun getLayoutResId(viewType: Int) =
        if (spanCount > 1) R.layout.item_option_grid else R.layout.item_option

    override val type get() = DialogScreenFragment.Type.SHEET

    @CallSuper
    override fun notifyLayoutDone() = super.notifyLayoutDone()

    override fun onCreateViewHolder(v: View, viewType: Int): ItemViewHolder =
        BaseViewHolder(v)

    protected var pro = false

    override val isPro get() = pro

    /**
     * When true, on API 26 and up, adaptive icon drawables are split into view background and
     * foreground image, and content padding is managed.
     */
    protected open var adaptiveIcons = false

    /**
     * When false, bind shows the icon view for items with an icon and hides it for items without;
     * when true, visibility is never touched.
     */
    protected open val iconAlwaysVisible = true

    protected open var textColorAttr = 0

    protected open var dpContentPadding = 0

    protected open val titleGravity = Gravity.CENTER

    protected val titleView: TextView? by lazyFragment(R.id.tvTitle)

    /**
     * Return 0 for a transparent icon, iconActive or iconInactive for the theme icon colours, or
     * any other attribute to resolve it in the fragment's theme.
     */
    protected open fun getItemIconAttr(position: Int, item: T): Int = R.attr.iconActive

    /** The tint no option dialog overrides: null keeps the colour of [getItemIconAttr]. */
    protected val defaultIconTint: ColorStateList? get() = null

    /** A tint for every icon, applied over the colour of [getItemIconAttr] when not null. */
    protected open fun getIconTint(): ColorStateList? = defaultIconTint

    @CallSuper
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        titleView?.gravity = titleGravity

        // A "title" argument takes precedence over titleResId. With neither set, the title
        // view is hidden.
        val title = arguments?.getCharSequence("title")
        when {
            title != null -> titleView?.text = title
            titleResId != 0 -> titleView?.setText(titleResId)
            else -> titleView?.visibility = View.GONE
        }
    }

    abstract override fun onItemClick(v: View, i: Int)

    open inner class BaseViewHolder(v: View) : ItemViewHolder(v) {
        var savedBackground: Drawable? = null

        /** The item this holder showed last. */
        private var boundItem: T? = null

        val iconView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivIcon)!! }
        // Null when the icon is a plain ImageView, which turns off every content padding step in
        // bind.
        val shapeableIconView get() = iconView as? ShapeableImageView
        val titleView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTitle)!! }

        override fun bind(position: Int, item: T) {
            val colorId = getItemIconAttr(position, item)
            iconView.setImageTint(
                when (colorId) {
                    0 -> Color.TRANSPARENT
                    R.attr.iconActive -> iconColorActive(itemView.context)
                    R.attr.iconInactive -> iconColorInactive(itemView.context)
                    else -> resolveColorOfFragment(colorId)
                }
            )
            getIconTint()?.let { iconView.imageTintList = it }

            if (textColorAttr != 0) {
                // Title colour follows the icon colour for the two icon attributes; for any other
                // value, including 0, textColorAttr is resolved instead.
                when (colorId) {
                    R.attr.iconActive -> titleView.setTextViewTint(iconColorActive(itemView.context))
                    R.attr.iconInactive -> titleView.setTextViewTint(iconColorInactive(itemView.context))
                    else -> titleView.setTextColor(titleView.context.resolveColor(textColorAttr))
                }
            }

            // A recycled holder puts back the background saved before an adaptive icon replaced
            // it, so the next item does not inherit that background layer.
            savedBackground?.let { iconView.background = it }

            // The target padding is computed only for an item not equal to the last one bound; for
            // example, a dpContentPadding of 8 gives 8 dp in pixels for a resource icon.
            var previousPadding =
                if (adaptiveIcons && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && shapeableIconView != null && item != boundItem)
                    dpToPixelsInt(dpContentPadding)
                else null

            // A resource id takes precedence over a drawable; both null means the item has no
            // icon.
            val iconRes = item.iconRes
            if (iconRes != null) {
                if (!iconAlwaysVisible)
                    iconView.isVisible = true

                iconView.setImageResourceId(iconRes)
            } else {
                val icon = item.icon
                if (icon != null) {
                    if (!iconAlwaysVisible)
                        iconView.isVisible = true

                    iconView.setImageDrawable(icon.let { adaptiveIcon ->
                        if (adaptiveIcons && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && adaptiveIcon is AdaptiveIconDrawable) {
                            // The adaptive icon's background layer becomes the view background and its
                            // foreground layer the image, stretched by a negative content padding
                            if (shapeableIconView != null)
                                previousPadding = -dpToPixelsInt(18)
                            savedBackground = iconView.background
                            iconView.background = adaptiveIcon.background
                            adaptiveIcon.foreground
                        } else
                            adaptiveIcon
                    })
                } else {
                    if (!iconAlwaysVisible)
                        iconView.isVisible = false
                    previousPadding = null
                }
            }

            // The padding is posted only when it differs from the current top content padding, so
            // -18 dp against an existing -18 dp posts nothing.
            previousPadding?.takeIf { it != shapeableIconView?.contentPaddingTop }?.let { newPadding ->
                shapeableIconView?.let {
                    it.post {
                        it.setContentPadding(newPadding, newPadding, newPadding, newPadding)
                    }
                }
            }

            // A title resource wins over a title string; with neither, the text of the previous
            // item stays.
            val titleResId = item.titleRes
            if (titleResId != null)
                titleView.setTextResource(titleResId)
            else
                item.title?.let { titleView.text = it }

            // Recorded last so the next bind can tell whether the holder is showing a new item.
            boundItem = item
        }
    }

    /** Holder of an option row, under the name option dialogs extend. */
    open inner class ViewHolder(v: View) : BaseViewHolder(v)
}
