package com.dorderio.core.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.businesscards.R

/**
 * A list screen whose fixed items ([getDefaultItems]) fall into titled sections: each row shows the
 * item's title (R.id.tvTitle) and icon (R.id.ivIcon), and subclasses mark where a section starts
 * and what it is called. An optional [headerView] (tabs, for example) sits above the list, and
 * [spanCount] sets the number of columns.
 */
abstract class SectionedRecyclerScreenFragment<T> : RecyclerScreenFragment<T>() {

    /** Saved state handed from [onCreateView] to [initRecycler]. */
    private var restoredState: Bundle? = null

    /** A view above the list that follows its sections, if any. */
    open val headerView: View?
        get() = null

    /** The items of the list; they are at hand without loading. */
    open fun getDefaultItems(): List<T> = emptyList()

    override fun getItemsOrNull(): List<T>? = getDefaultItems()

    /** Whether the user may refresh the list. */
    open fun isRefreshEnabled(): Boolean = true

    override fun canRefresh(): Boolean = isRefreshEnabled()

    abstract override fun getItemLayoutId(viewType: Int): Int

    override fun getLayoutResId(viewType: Int): Int = getItemLayoutId(viewType)

    /** Icon of the row at [position]; 0 or null leaves the icon to the item itself. */
    open fun getItemIcon(position: Int, item: T): Int? = (item as? TitledIconInfo)?.iconRes

    override fun createViewHolder(v: View, viewType: Int): ItemHolder = SectionItemHolder(v)

    /** Sets up the screen's views once the list is in place. */
    open fun initView(savedInstanceState: Bundle?) = Unit

    override fun initRecycler() = createView(restoredState)

    override fun onCreateView(savedInstanceState: Bundle?) {
        restoredState = savedInstanceState
        initRecycler()
        restoredState = null
        initView(savedInstanceState)
    }

    /** Holder of a row that shows the item's title and icon. */
    open inner class SectionItemHolder(v: View) : ItemHolder(v) {
        private val titleText: TextView? = v.findViewById(R.id.tvTitle)
        private val iconView: ImageView? = v.findViewById(R.id.ivIcon)

        override fun bind(position: Int, item: T) {
            val info = item as? TitledIconInfo
            titleText?.text = info?.title ?: info?.titleRes?.let { itemView.context.getString(it) }

            val iconRes = getItemIcon(position, item)?.takeIf { it != 0 } ?: info?.iconRes?.takeIf { it != 0 }
            if (iconRes != null)
                iconView?.setImageResource(iconRes)
            else
                iconView?.setImageDrawable(info?.icon)
        }
    }
}
