/*
 * Supplies and binds the get-started items of a nested recycler list. getItemsOrNull builds the
 * item list, getItemViewType picks one of four view types from each position and item, and
 * getLayoutResId and createViewHolder turn that type into a layout and a holder. Holders load one
 * image per item: either a drawable resource, or a thumbnail URL that is then swapped for a larger
 * image. In compact mode the second item writes its laid-out height into the shared itemHeight and
 * rebinds the first item, whose holder then copies that height. Each attach of an item's view logs
 * an analytics event and applies the item to the host activity.
 */
package com.dorderio.app.fragments.template

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Displayable
import com.dorderio.app.model.GetStartedAction
import com.dorderio.app.model.Size
import com.dorderio.app.model.TemplatesContentCategory
import com.dorderio.app.network.categoriesFor
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.compactGetStarted
import com.dorderio.app.utilities.contentKey
import com.dorderio.app.utilities.hasContentCategories
import com.dorderio.app.utilities.isBusinessApp
import com.dorderio.app.utilities.matchGetStartedHeight
import com.dorderio.app.utilities.scaledSize
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColorOfView
import com.dorderio.core.base.findActivity
import com.dorderio.core.base.recycler.FragmentNestedRecycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.base.titleColor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.setPlaceholder
import com.dorderio.core.util.withAlpha

class GetStarted(
    fragment: ScreenFragment,
    recyclerView: RecyclerView,
    viewHolder: RecyclerItemHolder<*>
) : FragmentNestedRecycler<Displayable>(fragment, recyclerView, viewHolder) {
    companion object {
        const val VIEW_TYPE_FIRST = 1
        const val VIEW_TYPE_AI_IMAGE = 2
        const val VIEW_TYPE_AI_WRITE = 3
    }

    private var footerVisible = false

    init {
        // Loads the items as soon as the list is constructed.
        reload()
    }

    // Height measured from the second item, applied to the first one in compact mode
    private var itemHeight = 0

    inner open class BaseViewHolder(v: View) : RecyclerItemHolder<Displayable>(this@GetStarted, v) {
        private val titleView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvTitle) }

        /**
         * Sets the title only when getBadgeCount returns a value. setTitleText runs with the item
         * as receiver.
         */
        override fun bind(position: Int, item: Displayable) {
            item.getBadgeCount()?.let { with(item) { titleView.setTitleText(it) } }
        }
    }

    inner open class ViewHolder(v: View) : BaseViewHolder(v) {
        private val imageView: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.ivImage) }

        /**
         * If the item has a drawable resource (its icon in the business app, its tint otherwise),
         * that resource is loaded and the method stops there. Otherwise the thumbnail URL is
         * loaded and, on success, replaced by a larger URL. Both paths resize to 217 by 178,
         * scaled for the activity.
         */
        override fun bind(position: Int, item: Displayable) {
            super.bind(position, item)

            (if (isBusinessApp) item.getIconRes() else item.getTintRes())?.let { imageRes ->
                loadImage(imageRes, imageView, modification = {
                    scaledSize(recycler?.toolbarActivity, Size(217, 178)).let { size -> it.resizeTo(size.width, size.height) }
                }) { _, _ ->
                    if (position == 1 && compactGetStarted && matchGetStartedHeight) {
                        // Only in compact, matched-height mode: once item 1 is laid out, its
                        // height is stored and item 0 is rebound so FirstViewHolder can copy it.
                        onLaidOut(position) {
                            (recycler as? GetStarted)?.apply {
                                itemHeight = itemView.height
                                notifyItemChanged(0)
                            }
                        }
                    }
                }

                // Keeps resource-backed items out of the URL loading below.
                return
            }

            val imageUrl = item.getImageUrl("/thumb/")
            loadImage(
                imageUrl,
                imageView,
                modification = {
                    scaledSize(recycler?.toolbarActivity, Size(217, 178)).let { size -> it.resizeTo(size.width, size.height) }
                }
            ) { _, success ->
                if (success && position == dataPosition) {
                    // This runs only while the holder still shows the same position, so a recycled
                    // view never gets an earlier item's image. Tablets get the /tab/ variant and
                    // phones the /mobile/ variant.
                    val highResolutionImageUrl =
                        item.getImageUrl(if (fragment.isTablet) "/tab/" else "/mobile/")

                    // Skips a second load when both URLs match. Otherwise the thumbnail stays as
                    // placeholder, so the view doesn't go blank while the larger image loads.
                    if (highResolutionImageUrl != imageUrl) {
                        loadImage(highResolutionImageUrl, imageView, modification = {
                            it.setPlaceholder(imageView.drawable, false)
                        })
                    }
                }
            }
        }
    }

    inner class AiWriteViewHolder(v: View) : BaseViewHolder(v) {
        init {
            if (isBusinessApp) {
                v.findViewById<TextView>(R.id.tvAi).setTextColor(v.context.titleColor)
            }
        }
    }

    inner class AiImageViewHolder(v: View) : BaseViewHolder(v) {
        init {
            // Title color at alpha 128 of 255, about half transparent.
            if (isBusinessApp) {
                v.findViewById<TextView>(R.id.tvAi).setTextColor(v.context.titleColor.withAlpha(128))
            }
        }
    }

    inner class FirstViewHolder(v: View) : ViewHolder(v) {
        val iconView: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.ivIcon) }

        init {
            if (isBusinessApp)
                v.findViewById<View>(R.id.rlBackground)?.setBackgroundColor(v.accentColorOfView().withAlpha(51))
        }

        /**
         * In compact mode no title or image is bound; the item only takes the height stored from
         * the second item. While that height is still 0, the layout's own height is kept. The icon
         * shows only for the APP action.
         */
        override fun bind(position: Int, item: Displayable) {
            if (compactGetStarted) {
                if (itemHeight > 0)
                    itemView.updateLayoutParams<ViewGroup.LayoutParams> { height = itemHeight }
            } else
                super.bind(position, item)

            iconView.isGone = item != GetStartedAction.APP
        }
    }

    /**
     * Order matters: every type other than VIEW_TYPE_FIRST returns before the business check, so
     * the business layout applies only to the first item. Type 0 uses the generic action layout.
     */
    override fun getLayoutResId(viewType: Int): Int =
        when {
            viewType == VIEW_TYPE_AI_IMAGE -> R.layout.item_get_started_ai_image
            viewType == VIEW_TYPE_AI_WRITE -> R.layout.item_get_started_ai_write
            viewType != VIEW_TYPE_FIRST -> R.layout.item_get_started_action
            isBusinessApp -> R.layout.item_get_started_action_first_business
            else -> R.layout.item_get_started_action_first
        }

    /**
     * Holders come only from createViewHolder, so any request for an empty holder throws
     * IllegalStateException.
     */
    override fun createEmptyHolder(v: View, viewType: Int): RecyclerItemHolder<Displayable> =
        createUnsupportedHolder(v, viewType)

    fun createUnsupportedHolder(v: View, viewType: Int): Nothing {
        throw IllegalStateException()
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<Displayable> =
        when (viewType) {
            VIEW_TYPE_FIRST -> FirstViewHolder(v)
            VIEW_TYPE_AI_IMAGE -> AiImageViewHolder(v)
            VIEW_TYPE_AI_WRITE -> AiWriteViewHolder(v)
            else -> ViewHolder(v)
        }

    /**
     * The position-0 check comes before the AI checks. An AI_IMAGE action at position 0 gets
     * VIEW_TYPE_FIRST, while at position 2 it gets VIEW_TYPE_AI_IMAGE. Content categories and all
     * other actions get 0.
     */
    override fun getItemViewType(position: Int): Int =
        when {
            position == 0 && items[position] is GetStartedAction -> VIEW_TYPE_FIRST
            items[position] == GetStartedAction.AI_IMAGE -> VIEW_TYPE_AI_IMAGE
            items[position] == GetStartedAction.AI_WRITE -> VIEW_TYPE_AI_WRITE
            else -> 0
        }

    override val isPro: Boolean
        get() = footerVisible

    override fun notifyLayoutDone() = Unit

    /**
     * Never returns null. When the current key has content categories, the selectable content
     * actions come first, followed by the categories that have both a category and a company id,
     * sorted by order (orders 3, 1 end up as 1, 3). Without content categories, the selectable
     * business or default actions are used.
     */
    override fun getItemsOrNull(): List<Displayable> {
        val key = contentKey
        return when {
            hasContentCategories(key) -> GetStartedAction
                .contentActions()
                .filter { it.isSelectable() }
                .plus(
                    Dorderio.repository.categoriesFor(key).mapNotNull {
                        if (it.category != null && it.companyId != null)
                            TemplatesContentCategory(it)
                        else null
                    }.sortedBy { it.order }
                )

            else -> (if (isBusinessApp) GetStartedAction.businessActions() else GetStartedAction.defaultActions()).filter { it.isSelectable() }
        }
    }

    /**
     * On each call, logs "Get started click" with the item's id. Then, if the view's context leads
     * to an activity, runs the item's applyTo on it.
     */
    override fun onViewAttachedTo(v: View, position: Int) {
        val item = items[position]

        Analytics.logEvent(
            "Get started click",
            mapOf("item" to (item.id))
        )

        v.context?.findActivity()?.let { with(item) { it.applyTo() } }
    }
}
