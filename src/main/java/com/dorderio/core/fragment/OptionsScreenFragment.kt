/*
 * Shows TitledIconInfo options as rows of a list screen, using the empty-state layout while the
 * empty state is visible unless getLayoutId names another. Each row is bound by BaseViewHolder,
 * which tints the icon from getItemIconAttr and sets the icon, title and content description. It
 * skips any view the row layout lacks. Subclasses supply click handling and may set the pro flag
 * behind isPro.
 */
package com.dorderio.core.fragment

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.CallSuper
import com.dorderio.core.base.iconColorActive
import com.dorderio.core.base.iconColorInactive
import com.dorderio.core.base.resolveColorOfFragment
import com.dorderio.core.util.setImageTint
import com.dorderio.businesscards.R
import kotlin.LazyThreadSafetyMode

/**
 * A subclass of [RecyclerScreenFragment] that handles options in a list.
 */
abstract class OptionsScreenFragment<T : TitledIconInfo> : RecyclerScreenFragment<T>() {

    override fun getLayoutResId(viewType: Int) = R.layout.item_option

    /**
     * A layout named through [getLayoutId] wins; otherwise the empty-state layout is chosen
     * whenever the empty state is visible, and the static list layout else.
     */
    override val layoutRes
        get() = if (getLayoutId() != 0)
            getLayoutId()
        else if (isEmptyStateVisible)
            R.layout.fragment_list_with_refresh_button
        else
            R.layout.fragment_static_list

    @CallSuper
    override fun notifyLayoutDone() = super.notifyLayoutDone()

    override fun createViewHolder(v: View, viewType: Int): BaseItemHolder =
        BaseViewHolder(v)

    protected var pro = false

    override val isPro get() = pro

    /**
     * Returning null leaves the icon tint untouched; 0 makes it transparent, and other attributes
     * map as in the dialog holder.
     */
    protected open fun getItemIconAttr(position: Int, item: T): Int? = R.attr.iconActive

    abstract override fun onItemClick(v: View, i: Int)

    open inner class BaseViewHolder(v: View) : BaseItemHolder(v) {

        // The as? cast gives null when ivIcon is missing or is not an ImageView, and bind then
        // skips the icon entirely.
        private val iconView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivIcon) as? ImageView }
        private val titleView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.tvTitle) as? TextView }

        override fun bind(position: Int, item: T) {
            iconView?.run {
                getItemIconAttr(position, item)?.let { colorAttr ->
                    setImageTint(
                        when (colorAttr) {
                            0 -> Color.TRANSPARENT
                            R.attr.iconActive -> iconColorActive(itemView.context)
                            R.attr.iconInactive -> iconColorInactive(itemView.context)
                            else -> resolveColorOfFragment(colorAttr)
                        }
                    )
                }

                // A drawable wins over a resource id; with neither, the previous row's image
                // stays.
                val icon = item.icon
                if (icon != null) {
                    setImageDrawable(icon)
                } else {
                    item.iconRes?.let(::setImageResource)
                }
            }

            titleView?.run {
                // A title string wins over a title resource; with neither, the previous text
                // stays.
                val title = item.title
                if (title != null) {
                    text = title
                } else {
                    val titleRes = item.titleRes
                    if (titleRes != null)
                        setText(titleRes)
                }
            }

            // Set on every bind, so a null description clears the one left by a previously bound
            // item.
            itemView.contentDescription = item.contentDescription
        }
    }

    /** Holder of an option row, under the name option screens extend. */
    open inner class ViewHolder(v: View) : BaseViewHolder(v)
}
