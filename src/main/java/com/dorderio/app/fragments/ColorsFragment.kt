/*
 * Shows a grid of colour swatches that the user can pick, copy, remove from recent colours or add
 * to a brand kit palette. onCreate reads the fragment arguments (colour type, brand kit context
 * and palette JSON) before the list is built, and getItemsOrNull and canAddColor then depend on
 * that state. A plain tap returns the colour to the host activity and finishes it. A long press,
 * or any tap in a restricted brand kit context, opens a popup menu whose actions go through
 * handleMenuItem. Bus events keep the palette field and its stored argument in step.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.cardview.widget.CardView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.ColorsType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.addToRecentColors
import com.dorderio.app.utilities.canUpgrade
import com.dorderio.app.utilities.isAllowed
import com.dorderio.app.utilities.isBrandKitEnabled
import com.dorderio.app.utilities.isPaidUser
import com.dorderio.app.utilities.recentColors
import com.dorderio.app.utilities.removeFromRecent
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.showUpgradeDialog
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.base.dimenToPixels
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.indexExtra
import com.dorderio.core.util.toast
import app.ui.ItemPopupMenu
import org.json.JSONObject

class ColorsFragment : RecyclerScreenFragment<Int>() {

    override fun notifyLayoutDone() {}

    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        val cardView: CardView = v.findViewById(R.id.cvCircle)

        override fun bind(position: Int, item: Int) {
            cardView.setCardBackgroundColor(item)
        }
    }

    override fun createViewHolder(v: View, viewType: Int): BaseItemHolder = ViewHolder(v)

    override val spacing: Int
        get() = dpToPixelsInt(2)

    /**
     * Columns are the screen width minus 24dp of padding, divided by one circle plus a margin on
     * each side, using integer division. For example, with 1080px width, 72px padding and a 120px
     * cell, 1008/120 gives 8 columns.
     */
    override val spanCount: Int
        get() = (screenSize.x - dpToPixels(24f).toInt()) / (dimenToPixels(R.dimen.color_circle_diameter) + 2 * dimenToPixels(R.dimen.color_circle_margin))

    /**
     * When false, a picked colour is returned without being added to the recent colours. onCreate
     * overrides this from "argShowBrandKitAndAddToRecent".
     */
    var showBrandKitAndAddToRecent = true
    var palette: BrandKitPalette? = null

    var colorsType = ColorsType.RECENT
    var brandKitContext = BrandKitContext.defaultContext()
    /**
     * onCreate recomputes this from colorsType, so it is true only for the RECENT type.
     */
    var isRecent = true

    override val screen = Screen.COLORS

    override val isPro get() = false

    /**
     * An explicit "argColors" list in the arguments wins. Without it, RECENT shows the stored
     * recent colours and every other type shows the default set.
     */
    override fun getItemsOrNull(): List<Int> =
            ensureArguments().getIntegerArrayList("argColors") ?: when (colorsType) {
                ColorsType.RECENT -> recentColors
                else -> ColorsType.defaultColors()
            }

    override fun getLayoutResId(viewType: Int): Int = R.layout.item_color

    override val layoutRes: Int get() = R.layout.fragment_static_list

    /**
     * This is true only when a palette is set, it holds fewer than 6 colours, and either the
     * context is unrestricted or "assets_manage" is allowed. A null palette or colour list makes
     * the comparison with true yield false.
     */
    fun canAddColor() =
            palette?.colors?.run {
                size < 6 && (!brandKitContext.isRestricted() || isAllowed("assets_manage"))
            } == true

    override fun onItemClick(v: View, position: Int) {
        onItemSelected(v, position, false)
    }

    override fun onItemLongClick(v: View, position: Int) {
        onItemSelected(v, position, true)
    }

    fun onItemSelected(v: View, position: Int, longClick: Boolean) {
        val color = items[position]

        // Long presses and restricted contexts never return a colour to the caller. They either
        // open the menu or copy the colour.
        if (longClick || brandKitContext.isRestricted()) {
            // When neither adding nor removing is possible, the menu would only offer copy, so the
            // hex value is copied directly instead.
            if (canAddColor() || isRecent) {
                val hex = color.colorToHexOpaque
                activity?.let { act ->
                    ItemPopupMenu(act, v).run {
                        setTitles(R.id.delete to R.string.remove)
                        itemIds = intArrayOf(R.id.copy, R.id.add_to_brand_kit, R.id.delete)
                        inflate(R.menu.color)
                        val copyItem = menu.findItem(R.id.copy)
                        colorPicker.button.copy.set(copyItem)
                        copyItem.title = hex
                        // canAddColor returning true implies palette is non-null, which the !!
                        // calls below rely on.
                        if (canAddColor()) {
                            val addItem = menu.findItem(R.id.add_to_brand_kit)
                            colorPicker.button.addToBrandKit.set(addItem)
                            // Palette label, or its id when the palette has no label
                            addItem.title = getStringWithArgs(R.string.add_to_s, palette!!.label ?: palette!!.paletteId)
                        } else {
                            menu.removeItem(R.id.add_to_brand_kit)
                        }
                        if (isRecent)
                            colorPicker.button.remove.set(menu.findItem(R.id.delete))
                        else
                            menu.removeItem(R.id.delete)
                        // The hex string is passed as the title that the copy action puts on the
                        // clipboard.
                        setOnMenuItemClickListener { this@ColorsFragment.handleMenuItem(hex, color, it) }
                        show()
                    }
                }
            } else {
                activity?.copyToClipboard(
                        color.colorToHexOpaque,
                        R.string.colors,
                        R.string.color_copied_to_clipboard,
                        R.string.error
                )
            }
        } else {
            // The colour is recorded as recent before the result is set, so it appears in RECENT
            // lists on the next visit.
            if (showBrandKitAndAddToRecent)
                color.addToRecentColors()

            activity?.run {
                // The caller receives the colour as an Int extra under "item".
                setResult(Activity.RESULT_OK, Intent().putExtra("item", color))
                finish()
            }
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // The recycler view is tagged with the colorPicker list entry that matches the type. Types
        // without an entry are left untagged.
        when (colorsType) {
            ColorsType.EXTRACTED, ColorsType.DESIGN -> colorPicker.colorList.inDesign
            ColorsType.RECENT -> colorPicker.colorList.recent
            ColorsType.DEFAULT -> colorPicker.colorList.more
            else -> null
        }?.set(recyclerView)

        recyclerView.setPadding(dpToPixelsInt(12), dpToPixels(8f).toInt(), dpToPixels(12f).toInt(), dpToPixels(8f).toInt())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showBrandKitAndAddToRecent = ensureArguments().getBoolean("argShowBrandKitAndAddToRecent", showBrandKitAndAddToRecent)
        // The index extra selects a ColorsType by its ordinal, so an index outside values()
        // throws.
        colorsType = ColorsType.values()[indexExtra()]
        // The default context is kept unless the arguments carry one.
        if (ensureArguments().containsKey("argBrandKitContext"))
            brandKitContext = BrandKitContext.values()[ensureArguments().getInt("argBrandKitContext")]
        palette = ensureArguments().getString("argPalette")?.let { BrandKitPalette(JSONObject(it)) }

        isRecent = colorsType == ColorsType.RECENT
    }

    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdBrandKitPaletteUpdated" -> {
                // This only acts when the arguments hold a palette and the event carries a palette
                // with the same id. With event.flag true the argument and field are cleared;
                // otherwise the new JSON is stored so that a recreated fragment reads the updated
                // palette.
                arguments?.takeIf { it.containsKey("argPalette") }?.let { b ->
                    (event.data as? BrandKitPalette)?.takeIf { it.paletteId == palette?.paletteId }?.let { p ->
                        palette = if (event.flag == true) {
                            b.remove("argPalette")
                            null
                        } else {
                            b.putString("argPalette", p.toJson().toString())
                            p
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * This always returns true, so every menu click counts as handled, including unknown ids.
         */
        fun ColorsFragment.handleMenuItem(title: String, color: Int, it: MenuItem): Boolean {
            when (it.itemId) {

                R.id.add_to_brand_kit -> {
                    // Users who are paid, or who cannot upgrade, go on to the brand kit check.
                    // Everyone else sees the upgrade screen.
                    if (isPaidUser() || !canUpgrade()) {
                        if (isBrandKitEnabled) {
                            // A palette whose id is not positive is sent as null.
                            BusEvent("cmdAddColorToBrandKit", null, color, null, palette!!.takeIf { it.paletteId > 0 }).post()
                        } else {
                            toast(R.string.upgrade_now_to_unlock_brand_kit)
                            activity?.showUpgradeDialog("Add Brand Kit Colors")
                        }
                    } else {
                        showUpgrade()
                    }
                }

                R.id.copy -> {
                    activity?.copyToClipboard(
                        title,
                        R.string.colors,
                        R.string.color_copied_to_clipboard,
                        R.string.error
                    )
                }

                R.id.delete -> {
                    removeFromRecent(color)
                    // The colour is removed from storage first, then every matching swatch is
                    // dropped from the displayed list.
                    removeAll { it == color }
                }

            }

            return true
        }

    }
}
