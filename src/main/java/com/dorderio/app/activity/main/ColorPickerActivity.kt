/*
 * Hosts a tabbed colour picker whose pages are a custom picker, brand kit pages for personal and
 * workspace assets, and colour lists for in-design, recent and more colours. onCreate copies
 * intent extras into fields, and rebuildPages and the selected tab are then derived from them.
 * onPageFragmentBound passes those fields to each page as args, using the page's position to tell
 * apart pages that share a Screen. Bus events then update the palette or the design colours, or
 * end the activity with the chosen colour int under "item" when a brand kit colour is picked.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.ColorsType
import com.dorderio.app.fragments.editor.PersistentPagerActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.addToRecentColors
import com.dorderio.app.utilities.hasBrandKitAccess
import com.dorderio.app.utilities.hasWorkspaceAssets
import com.dorderio.app.utilities.test.colorPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.core.util.isShown
import com.dorderio.core.util.setIndex
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import com.dorderio.core.util.withArgs
import org.json.JSONObject
import kotlin.math.min

class ColorPickerActivity : PersistentPagerActivity() {

    /**
     * Position handed to the custom picker page as its "item" arg.
     */
    var itemPosition = 0
    var colorsType: ColorsType? = null
    /**
     * Design colours from the intent, replaced whenever a cmdShowColors event arrives.
     */
    var colors: ArrayList<Int>? = null
    var palette: BrandKitPalette? = null
    var brandKitContext: BrandKitContext? = null
    var brandAssetsOnly = false
    var automationFlow = false
    var showBrandKitAndAddToRecent = true
    var showCustomColorPicker = true

    /**
     * Only a CUSTOM request locks the pager to the pages built in rebuildPages.
     */
    override fun canAddPage(): Boolean = colorsType != ColorsType.CUSTOM

    /**
     * Tabs are hidden while the custom picker page is selected.
     */
    override fun shouldShowTabs() = selectedPosition != indexOfPage(Screen.CUSTOM_COLOR_PICKER) && super.shouldShowTabs()

    override var selectedTab: Int
        get() = selectedTabForColorsType()
        set(value) {
            super.selectedTab = value
        }

    /**
     * Maps colorsType to a tab index and caps it at a last-tab bound. Example: DESIGN with
     * brandKitTabCount 0 and the custom picker shown gives min(5, 3) = 3. With colorsType null the
     * Int.MAX_VALUE sentinel loses the min, so the bound 5 - brandKitTabCount is used.
     */
    private fun selectedTabForColorsType(): Int {
        var forConversions = Int.MAX_VALUE

        if (colorsType != null) {
            forConversions = if (colorsType == ColorsType.USER_ASSETS || colorsType == ColorsType.COMPANY_ASSETS)
                1
            else if (colorsType == ColorsType.DESIGN)
                3 - brandKitTabCount
            else if (colorsType == ColorsType.RECENT)
                4 - brandKitTabCount
            else
                forConversions
        }

        // When the custom picker is hidden, one is taken off both terms because every later tab
        // shifts left by one.
        return min(5 - brandKitTabCount - if (!showCustomColorPicker) 1 else 0, forConversions - if(showCustomColorPicker) 0 else 1)
    }

    override val tabGroupName = "Color Picker"

    /**
     * Evaluates to 0 when the brand kit is shown without a context, 1 when shown with a context,
     * and 2 when it is not shown.
     */
    val brandKitTabCount: Int
        get() = if (showBrandKitAndAddToRecent && brandKitContext == null) 0 else if (showBrandKitAndAddToRecent) 1 else 2

    /**
     * Page order matters: Custom, My assets, Workspace assets, In design, Recent, More. Later code
     * tells same-Screen pages apart by their offset from the first index of that Screen.
     */
    override fun rebuildPages() {
        if (!brandAssetsOnly && (showCustomColorPicker || colorsType == ColorsType.CUSTOM))
            addPageByTitleRes(Screen.CUSTOM_COLOR_PICKER, R.string.custom, key = colorPicker.button.custom.key)

        // A CUSTOM request builds only the custom picker page.
        if (colorsType != ColorsType.CUSTOM) {
            if (showBrandKitAndAddToRecent && hasBrandKitAccess()) {
                if (!brandAssetsOnly)
                    addPageByTitleRes(Screen.BRAND_KIT_COLORS, R.string.my_assets, key = colorPicker.button.brandKit.key)

                // In brand-assets-only mode the workspace page is added even without
                // hasWorkspaceAssets, and it is then the only page.
                if (brandAssetsOnly || hasWorkspaceAssets()) {
                    addPageByTitleRes(Screen.BRAND_KIT_COLORS, R.string.workspace_assets, key = colorPicker.button.companyAssets.key)
                }
            }

            if (!brandAssetsOnly) {
                if (colorsType != null)
                    addPageByTitleRes(Screen.COLORS, R.string.in_design, key = colorPicker.button.inDesign.key)

                addPageByTitleRes(Screen.COLORS, R.string.recent, key = colorPicker.button.recent.key)
                addPageByTitleRes(Screen.COLORS, R.string.more, key = colorPicker.button.more.key)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        brandAssetsOnly = intent.getBooleanExtra("argBrandAssetsOnly", false)
        automationFlow = intent.getBooleanExtra("argAutomationFlow", false)
        // brandAssetsOnly forces brand kit pages on, whatever the extra says.
        showBrandKitAndAddToRecent = brandAssetsOnly || intent.getBooleanExtra("argShowBrandKitAndAddToRecent", showBrandKitAndAddToRecent)
        showCustomColorPicker = intent.getBooleanExtra("argShowCustomColorPicker", showCustomColorPicker)

        itemPosition = intent.getIntExtra("item", 0)

        // The extra is a ColorsType ordinal, and -1 (absent) leaves colorsType null.
        val colorsTypeIndex = intent.getIntExtra("index", -1)
        if (colorsTypeIndex > -1)
            colorsType = ColorsType.values()[colorsTypeIndex]

        colors = intent.getIntegerArrayListExtra("argColors")

        // The palette travels as a JSON string and is rebuilt into a BrandKitPalette here.
        palette = intent.getStringExtra("argPalette")?.let { BrandKitPalette(JSONObject(it)) }

        if (intent.hasExtra("argBrandKitContext"))
            // The extra is a BrandKitContext ordinal. Without it, brand-assets-only mode falls
            // back to company assets.
            brandKitContext = BrandKitContext.values()[intent.getIntExtra("argBrandKitContext", -1)]
        else if (brandAssetsOnly)
            brandKitContext = BrandKitContext.EDITOR_COMPANY_ASSETS

        // Fields are set before super.onCreate so rebuildPages and selectedTab see them when
        // the pages are built.
        super.onCreate(savedInstanceState)

        // titleText wins when it is non-null; otherwise the default string is used.
        titleText?.let(::setTitle) ?: setTitle(R.string.pick_a_color)
    }

    // Event handling ==============================================================================

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdAddColorToBrandKit" -> {
                // If the brand kit page is already visible, its fragment handles the event, so the
                // activity does nothing.
                val brandKitColorsFragment = fragments[indexOfPage(Screen.BRAND_KIT_COLORS)]
                if (brandKitColorsFragment != null && brandKitColorsFragment.isShown()) return

                // Switches to the brand kit page, then hands the event to postDelayed with a 300
                // ms delay so the page can show before it is delivered again.
                selectPage(Screen.BRAND_KIT_COLORS, true)
                event.postDelayed(300L)
            }
            "cmdEditorCloseAndGo" -> finish()
            "cmdBrandKitPaletteUpdated" -> {
                val palette = palette
                if (palette != null) {
                    val updatedPalette = event.data as? BrandKitPalette
                    // Only updates to the palette this picker was opened with are applied.
                    if (updatedPalette != null && updatedPalette.paletteId == palette.paletteId) {
                        // A true flag drops the palette; any other value replaces it.
                        if (event.flag == true) {
                            intent.removeExtra("argPalette")
                            this.palette = null
                        } else {
                            // The intent extra is kept in step because onPageFragmentBound reads
                            // argPalette from the intent, not from the field.
                            intent.putExtra("argPalette", updatedPalette.toJson().toString())
                            this.palette = updatedPalette
                        }
                    }
                }
            }
            "cmdBrandKitElementSelected" -> {
                val color = event.data as? BrandKitColor
                if (color != null) {
                    // The colour is recorded as recent only when the brand kit and recent colours
                    // are enabled.
                    if (showBrandKitAndAddToRecent)
                        color.getColorInt().addToRecentColors()

                    setResult(Activity.RESULT_OK, Intent().putExtra("item", color.getColorInt()))
                    finish()
                }
            }
            "cmdShowColors" -> {
                // Merges event.data and event.extra into one new list.
                if (colorsType != null && colorsType != ColorsType.CUSTOM) {
                    colors = ArrayList(event.data as List<Int>).also { list ->
                        (event.extra as? List<Int>)?.let { list.addAll(it) }
                    }

                    // The first COLORS page is the in-design page whenever colorsType is set, so
                    // that page gets the new list.
                    indexOfPage(Screen.COLORS).takeIf { it > -1 }?.let { i ->
                        (fragments[i] as? Recycler<Int>)?.setItems(colors)
                    }
                }
            }
        }
    }

    override fun onPageSelected(position: Int) {
        // Logs only real tab changes, not reselection of the current tab.
        if (position != selectedPosition) {
            val pageName = pages[position]
            Analytics.logEvent("Switched color picker tab", mapOf(
                "tab" to when {
                    // With pages [CUSTOM, BRAND, BRAND, COLORS, COLORS, COLORS] and colorsType
                    // set, COLORS first sits at 3, so 3 is DESIGN, 4 is RECENT and 5 is DEFAULT.
                    // Without colorsType, 3 is RECENT.
                    pageName == Screen.COLORS && colorsType != null && position == pages.indexOf(pageName).toInt() -> "DESIGN"
                    pageName == Screen.COLORS && position == pages.indexOf(pageName).toInt() + if (colorsType != null) 1 else 0 -> "RECENT"
                    pageName == Screen.COLORS -> "DEFAULT"
                    else -> pages[position].name
                }.toLowerCaseLocaleIndependent()
            ))
        }

        super.onPageSelected(position)

        // The custom page gets an extra onShowFragment call after super has handled the selection.
        if (position == indexOfPage(Screen.CUSTOM_COLOR_PICKER))
            onShowFragment()
    }

    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        // Every page receives the mode flags, the current palette JSON and a BrandKitContext
        // ordinal, or null.
        pageFragment.withArgs(
                "argShowBrandKitAndAddToRecent" to showBrandKitAndAddToRecent,
                "argBrandAssetsOnly" to brandAssetsOnly,
                "argAutomationFlow" to automationFlow,
                "argPalette" to intent.getStringExtra("argPalette"),
                "argBrandKitContext" to (if (brandKitContext != null) {
                    // The company flag is true in brand-assets-only mode, or for the second
                    // BRAND_KIT_COLORS page, which rebuildPages adds as workspace assets.
                    brandKitContext?.forCompany(
                            if (brandAssetsOnly)
                                true
                            else if (page == Screen.BRAND_KIT_COLORS) {
                                position > indexOfPage(page)
                            } else
                                false
                    )
                } else {
                    // Without a context, the second brand kit page gets company assets and every
                    // other page gets user assets.
                    if (page == Screen.BRAND_KIT_COLORS) {
                        val pageIndex = indexOfPage(page)
                        if (position > pageIndex)
                            BrandKitContext.EDITOR_COMPANY_ASSETS
                        else
                            BrandKitContext.EDITOR_USER_ASSETS

                    } else
                        BrandKitContext.EDITOR_USER_ASSETS
                })?.ordinal
        )

        // Overrides
        if (brandAssetsOnly && intent.hasExtra("argFolders"))
            // Folder filters from the intent are forwarded only in brand-assets-only mode.
            pageFragment.args.putString("argFolders", intent.getStringExtra("argFolders"))

        // The custom picker receives the item position and whether the no-colour option is
        // disabled, which defaults to false.
        if (page == Screen.CUSTOM_COLOR_PICKER) {
            pageFragment.args.apply {
                putInt("item", itemPosition)
                putBoolean("argDisableNoColorOption", intent.getBooleanExtra("argDisableNoColorOption", false))
            }
        } else if (page == Screen.COLORS && colorsType != null && position == pages.indexOf(page)) {
            // The first COLORS page is the in-design list when colorsType is set, so it also
            // receives the current colours.
            pageFragment.setIndex(ColorsType.DESIGN.ordinal)
            pageFragment.args.putIntegerArrayList("argColors", colors)
        } else if (page == Screen.COLORS && position == pages.indexOf(page) + if (colorsType != null) 1 else 0)
            // The next COLORS page is Recent, and the remaining one falls through to DEFAULT,
            // which is the More tab.
            pageFragment.setIndex(ColorsType.RECENT.ordinal)
        else if (page == Screen.COLORS)
            pageFragment.setIndex(ColorsType.DEFAULT.ordinal)
    }
}
