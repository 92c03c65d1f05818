package com.dorderio.app.fragments.editor

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.annotation.ColorInt
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.fetchAssets
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.brandKitColors
import com.dorderio.app.model.brandKitPalettes
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.addToRecentColors
import com.dorderio.app.utilities.hasBrandKitAccess
import com.dorderio.app.utilities.hasWorkspaceAssets
import com.dorderio.app.utilities.recentColors
import com.dorderio.businesscards.R
import com.dorderio.core.base.dimen
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.recycler.CoordinatedLinearLayoutManager
import com.dorderio.core.fragment.RecyclerScreenFragment
import kotlinx.coroutines.launch

/**
 * Pull-out strip of colour circles: the brand kit colours and palettes of the given context and,
 * where the user has workspace assets, of the workspace, then the design's colours, the recent
 * and the default ones. A tap outlines the circle and posts "cmdColorSelected" with the colour in
 * count (and id); brand kit colours also go along as data.
 *
 * Arguments: "argColors" (IntArray) the design's colours, "argBrandKitContext" a BrandKitContext
 * ordinal, "item" the colour selected now.
 */
class PullOutColorPicker : RecyclerScreenFragment<PullOutColorPicker.ColorItem>() {

    /** One circle of the strip: its colour, the list it comes from and, for brand kit colours, the asset. */
    class ColorItem(@ColorInt val color: Int, val type: ColorsType, val asset: BrandKitColor? = null)

    override val screen = Screen.PULL_OUT_COLOR_PICKER

    val repository: Repository = Dorderio.repository

    /** Whose brand kit colours come first. */
    var brandKitContext = BrandKitContext.EDITOR_USER_ASSETS

    /** The colour outlined as selected; null when none is. */
    var selectedColor: Int? = null

    private var designColors: List<Int> = emptyList()

    /** Colours the editor extracted from the design's images ("cmdShowColors"). */
    private var extractedColors: List<Int> = emptyList()

    /** Brand kit loads still running; the list is rebuilt once none is left. */
    private var pendingLoads = 0

    override val isPro get() = false

    override fun getLayoutResId(viewType: Int): Int = R.layout.item_color

    override fun createViewHolder(v: View, viewType: Int): BaseItemHolder = ViewHolder(v)

    /** The circles run in one horizontal row. */
    override fun createLayoutManager() {
        layoutManager = CoordinatedLinearLayoutManager(this, RecyclerView.HORIZONTAL)
    }

    /** The workspace's brand kit, shown after the own one; null without workspace assets or when the own one is the workspace's. */
    fun getCompanyBrandKitContext(): BrandKitContext? =
        if (!brandKitContext.isCompany && hasWorkspaceAssets()) brandKitContext.forCompany(true) else null

    /** The cached brand kit colours of [context], the loose ones first, then those of each palette. */
    private fun brandKitItems(context: BrandKitContext): List<ColorItem> =
        (context.brandKitColors.orEmpty().map(if (context.isCompany) ::companyColorItem else ::userColorItem)) +
            context.brandKitPalettes.orEmpty().flatMap { palette ->
                palette.colors.map(if (context.isCompany) ::companyAssetColorItem else ::userAssetColorItem)
            }

    /** Every colour once, in the order of its first source. */
    override fun getItemsOrNull(): List<ColorItem> = ArrayList<ColorItem>().apply {
        if (hasBrandKitAccess()) {
            addAll(brandKitItems(brandKitContext))
            getCompanyBrandKitContext()?.let { addAll(brandKitItems(it)) }
        }
        designColors.mapTo(this, ::designColorItem)
        extractedColors.mapTo(this, ::extractedColorItem)
        recentColors.mapTo(this, ::recentColorItem)
        ColorsType.defaultColors().mapTo(this, ::defaultColorItem)
    }.distinctBy { it.color }

    /**
     * Loads the brand kit colours and palettes of both contexts again (the list refreshes on resume
     * while its data is old); the cached colours show meanwhile.
     */
    override fun fetchItems(refresh: Boolean) {
        val contexts = if (hasBrandKitAccess()) listOfNotNull(brandKitContext, getCompanyBrandKitContext()) else emptyList()
        pendingLoads = contexts.size * 2
        for (context in contexts)
            for (type in listOf(BrandKitAssetType.COLOR, BrandKitAssetType.PALETTE))
                lifecycleScope.launch {
                    repository.fetchAssets(context, type, activity)
                    pendingLoads--
                    tryFinishLoading()
                }
        tryFinishLoading()
    }

    /** Shows the colours once no brand kit load is running; a failed load leaves its cached colours. */
    fun tryFinishLoading() {
        if (pendingLoads > 0)
            return
        refreshFromNetwork()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            if (args.containsKey("argBrandKitContext"))
                brandKitContext = BrandKitContext.values()[args.getInt("argBrandKitContext")]
            designColors = args.getIntArray("argColors")?.toList() ?: args.getIntegerArrayList("argColors") ?: emptyList()
            if (args.containsKey("item"))
                selectedColor = args.getInt("item")
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        val edgePadding = getEdgePaddingPx()
        recyclerView.setPadding(edgePadding, 0, edgePadding, 0)
        recyclerView.clipToPadding = false
        recyclerView.minimumHeight = getEditorBarSizePx()

        // Without colours passed in, the editor is asked for the design's colours.
        if (designColors.isEmpty())
            requestColorsAction()
    }

    override fun onItemClick(v: View, position: Int) {
        val item = items.getOrNull(position) ?: return
        selectedColor = item.color
        item.color.addToRecentColors()
        notifyDataSetChanged()
        BusEvent("cmdColorSelected", count = item.color, id = item.color, data = item.asset).postDelayed()
    }

    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdShowColors" -> {
                // The design's colours come as data, those extracted from its images as extra.
                @Suppress("UNCHECKED_CAST")
                (event.data as? List<Int>)?.let { designColors = it }
                @Suppress("UNCHECKED_CAST")
                extractedColors = event.extra as? List<Int> ?: emptyList()
                setItems(getItemsOrNull())
            }
            "cmdBrandKitPaletteUpdated" -> setItems(getItemsOrNull())
        }
    }

    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        val cardView: CardView = v.findViewById(R.id.cvCircle)

        init {
            val diameter = dimen(R.dimen.color_circle_diameter)
            v.layoutParams = RecyclerView.LayoutParams(getCircleItemWidth(), getEditorBarSizePx())
            cardView.layoutParams.width = diameter
            cardView.layoutParams.height = diameter
            cardView.radius = diameter / 2f
        }

        override fun bind(position: Int, item: ColorItem) {
            cardView.setCardBackgroundColor(item.color)
            // The selected colour gets a ring in its own colour around the circle.
            itemView.background = if (item.color == selectedColor) GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(dpToPixelsInt(defaultStrokeWidthDp()), item.color)
            } else null
        }
    }

    companion object {
        @JvmStatic
        fun userColorItem(color: BrandKitColor) = ColorItem(color.getColorInt(), ColorsType.USER_ASSETS, color)

        /** A colour of one of the user's palettes. */
        @JvmStatic
        fun userAssetColorItem(color: BrandKitColor) = ColorItem(color.getColorInt(), ColorsType.USER_ASSETS, color)

        @JvmStatic
        fun companyColorItem(color: BrandKitColor) = ColorItem(color.getColorInt(), ColorsType.COMPANY_ASSETS, color)

        /** A colour of one of the workspace's palettes. */
        @JvmStatic
        fun companyAssetColorItem(color: BrandKitColor) = ColorItem(color.getColorInt(), ColorsType.COMPANY_ASSETS, color)

        @JvmStatic
        fun designColorItem(color: Int) = ColorItem(color, ColorsType.DESIGN)

        @JvmStatic
        fun extractedColorItem(color: Int) = ColorItem(color, ColorsType.EXTRACTED)

        @JvmStatic
        fun recentColorItem(color: Int) = ColorItem(color, ColorsType.RECENT)

        @JvmStatic
        fun defaultColorItem(color: Int) = ColorItem(color, ColorsType.DEFAULT)

        /** Height of the strip, that of the editor's bars. */
        @JvmStatic
        fun getEditorBarSizePx(): Int = dimen(R.dimen.editor_bar_size)

        /** Width of one circle with its margins. */
        @JvmStatic
        fun getCircleItemWidth(): Int = dimen(R.dimen.color_circle_diameter) + 2 * dimen(R.dimen.color_circle_margin)

        /** Ring width of the selected circle, in dp. */
        @JvmStatic
        fun defaultStrokeWidthDp(): Float = 2f

        /** Space before the first and after the last circle. */
        @JvmStatic
        fun getEdgePaddingPx(): Int = dpToPixelsInt(12)

        /** Asks the editor for the design's colours, which come back as "cmdShowColors"; returns the request sent. */
        @JvmStatic
        fun requestColorsAction(): BusEvent = BusEvent("cmdRequestColors").apply { postDelayed() }
    }
}
