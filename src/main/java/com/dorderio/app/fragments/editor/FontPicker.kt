package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.plusAssign
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.fetchAssets
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.GoogleFont
import com.dorderio.app.model.UsedFont
import com.dorderio.app.model.brandKitFontFamilies
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.model.setBrandKitFontFamilies
import com.dorderio.app.model.toFontFamilies
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.fontStyleDisplayName
import com.dorderio.app.utilities.test.fontPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.applySearchKeyboard
import com.dorderio.core.util.inflate
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.launchWithLifecycle
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.showToastFromFragment

/**
 * One page of the font pickers (FontPickerActivity, PullOutFontPicker): the font families of the
 * brand kit named by "argBrandKitContext", or, on the stock page that gets no context, the app's
 * own fonts. The user's own page lists the stock fonts after the brand kit's, so there is always
 * something to pick. A family with several styles opens in place to show them; a pick is posted as
 * "cmdFontSelected" with the UsedFont and the brand kit context.
 */
class FontPicker : RecyclerScreenFragment<FontFamily>() {

    override val screen = Screen.FONT_PICKER

    private val repository: Repository = Dorderio.repository

    /** The brand kit the families come from; null on the stock page. */
    private var brandKitContext: BrandKitContext? = null

    /** Set while the current font is looked for, so that opening it also scrolls to it. */
    var scrollToCurrentFont = false

    /** The family whose styles are shown. */
    private var openFamily: FontFamily? = null

    /** The search text, kept here because the families are filtered off the main thread. */
    private var query = ""

    private val searchField: EditText? by FragmentLazyView<EditText>(this, R.id.etSearch, true)
    private val languageButton: View? by FragmentLazyView<View>(this, R.id.bFontLanguage, true)

    override val layoutRes get() = R.layout.fragment_font_picker

    override fun getLayoutResId(viewType: Int) = R.layout.item_font_family

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<FontFamily> = ViewHolder(v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The ordinal of a BrandKitContext; the stock page is the one without it.
        if (arguments?.containsKey("argBrandKitContext") == true)
            brandKitContext = BrandKitContext.values()[requireArguments().getInt("argBrandKitContext")]
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        fontPicker.fontList.set(recyclerView)
        fontPicker.textField.search.set(searchField)
        fontPicker.button.language.set(languageButton)

        searchField?.let { field ->
            field.applySearchKeyboard()
            field.setOnFocusChangeListener { v, hasFocus -> onSearchFocusChangedBridge(v, hasFocus) }
            field.onTextChanged { s, _, _, _ ->
                query = s.toString().trim()
                showFamilies()
            }

            languageButton?.setOnClickListener {
                Fonts.showLanguagePicker(this, field)
            }
        }
    }

    /**
     * The families of this page as they are cached now: the brand kit's (made from its fonts
     * once those are loaded), then, on the user's own page and the stock page, the app's fonts
     * that are not brand kit uploads, in the chosen font language. The search text narrows them
     * by name.
     */
    fun cachedFontFamilies(): List<FontFamily> {
        val context = brandKitContext
        val families = ArrayList<FontFamily>()

        if (context != null) {
            val brandKitFamilies = context.brandKitFontFamilies
                ?: context.brandKitFonts?.let { context.toFontFamilies(it) }?.sortedBy { it.familyName }
                    ?.also { context.setBrandKitFontFamilies(it) }

            brandKitFamilies?.let { families += it }
        }

        if (context == null || !context.isCompany) {
            val language = Fonts.getFontLanguage()
            // By name: a brand kit family and a Google font of the same family are different classes, so never equal.
            val brandKitNames = families.mapTo(HashSet()) { it.familyName }

            Fonts.getFonts()
                .filter { isNotUploadedFilter(it) && it.familyName !in brandKitNames }
                .filterTo(families) { language == Fonts.ALL_SUBSET_KEY || it !is GoogleFont || language in it.subsets }
        }

        return if (query.isEmpty()) families else families.filter { it.familyName.contains(query, true) }
    }

    /**
     * Loads what the page lists: the brand kit fonts of its context, and the Google Fonts and the
     * config that name the app's own fonts.
     */
    override fun refreshFromNetwork() {
        launchWithLifecycle(lifecycleScope) {
            val context = brandKitContext

            val brandKitLoaded = context == null || context.brandKitFonts != null ||
                repository.fetchAssets(context, BrandKitAssetType.FONT, activity).isSuccess

            val stockLoaded = context?.isCompany == true ||
                repository.fetchGoogleFonts() && repository.configRepository.withConfig() == true

            setItems(fetchFontFamilies())
            setRefreshing(false)

            if (!brandKitLoaded || !stockLoaded) {
                showToastFromFragment(
                    "${getStringRes(if (brandKitLoaded) R.string.could_not_access_google_fonts else R.string.could_not_access_your_brand_kit)}\n" +
                        getStringRes(if (activity.isNetworkAvailable()) R.string.please_try_again_soon else R.string.please_check_your_connection)
                )
            }
        }
    }

    /** Shows the cached families again, e.g. for a new search text. */
    private fun showFamilies() {
        launchWithLifecycle(lifecycleScope) {
            setItems(fetchFontFamilies())
        }
    }

    override fun onItemClick(v: View, position: Int) {
        val family = items[position]

        if (family.styles.size > 1)
            openFontFamilyBridge(position, family)
        else
            selectFont(family, family.styles.keys.firstOrNull() ?: "Regular")
    }

    /**
     * Shows the styles of [fontFamily] at [position], or hides them when they are shown already;
     * while the current font is looked for, the list also scrolls to it.
     */
    fun openFontFamilyBridge(position: Int, fontFamily: FontFamily) {
        val previous = openFamily?.let { items.indexOf(it) } ?: -1
        openFamily = if (openFamily == fontFamily && !scrollToCurrentFont) null else fontFamily

        if (previous > -1 && previous != position)
            notifyItemChanged(getViewPosition(previous))
        notifyItemChanged(getViewPosition(position))

        if (scrollToCurrentFont) {
            scrollToCurrentFont = false
            scrollToPosition(getViewPosition(position), 0)
        }
    }

    /** Hands the pick back to the pickers and the editor; a width is the part of the style before a '-'. */
    private fun selectFont(family: FontFamily, style: String) {
        BusEvent(
            "cmdFontSelected",
            data = UsedFont(family, style.substringAfter('-'), style.substringBefore('-', "").ifEmpty { null }),
            extra = brandKitContext ?: BrandKitContext.default
        ).postDelayed()
    }

    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            // A font added to a brand kit changes the families of that brand kit's pages.
            "cmdBrandKitItemsUpdated" -> if (event.data == BrandKitAssetType.FONT) showFamilies()
        }
    }

    override fun onPause() {
        Fonts.releaseFontThread(requireActivity())
        super.onPause()
    }

    inner class ViewHolder(v: View) : ItemHolder(v) {
        private val nameView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvFontFamily) }
        private val progressBar by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.progressBar) }
        private val expandButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bExpand) }
        private val stylesContainer by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ViewGroup>(R.id.llStyles) }

        override fun bind(position: Int, item: FontFamily) {
            val expandable = item.styles.size > 1

            (if (expandable) (if (item.hasContext) fontPicker.button.expandBrandKit else fontPicker.button.expand)
            else if (item.hasContext) fontPicker.button.useBrandKit else fontPicker.button.use).set(itemView, item.familyName)

            nameView.text = item.familyName
            expandButton.visibility = if (expandable) View.VISIBLE else View.GONE
            fontPicker.cell.button.expand.set(expandButton)

            // A recycled row never shows the previous family's font while this one loads.
            nameView.typeface = null
            progressBar.visibility = View.VISIBLE

            stylesContainer.removeAllViews()

            val activity = activity ?: return
            val style = (item as? GoogleFont)?.defaultVariant ?: item.styles.keys.firstOrNull() ?: return

            Fonts.loadTypeface(activity, item, style) { typeface ->
                if (itemPosition == position) {
                    progressBar.visibility = View.INVISIBLE
                    nameView.typeface = typeface
                }
            }

            if (item == openFamily) {
                for (styleKey in item.styles.keys) {
                    val row = stylesContainer.inflate(R.layout.font_style)
                    val rowProgress = row.findViewById<View>(R.id.progressBar)
                    val rowName = row.findViewById<TextView>(R.id.tvFontFamily)

                    rowName.text = item.familyName
                    row.findViewById<TextView>(R.id.tvStyle).text =
                        styleKey.substringAfter('-').fontStyleDisplayName(styleKey.substringBefore('-', "").ifEmpty { null })
                    fontPicker.button.use.set(row, "${item.familyName} $styleKey")
                    row.setOnClickListener { selectFont(item, styleKey) }

                    Fonts.loadTypeface(activity, item, styleKey) { typeface ->
                        if (itemPosition == position) {
                            rowProgress.visibility = View.INVISIBLE
                            rowName.typeface = typeface
                        }
                    }

                    stylesContainer += row
                }
            }
        }
    }

    companion object {
        /** Families that were not uploaded to a brand kit; uploads carry the context they belong to. */
        @JvmStatic
        fun isNotUploadedFilter(family: FontFamily): Boolean = !family.hasContext

        /** The search field hides the keyboard once it loses focus. */
        @JvmStatic
        fun onSearchFocusChangedBridge(view: View, hasFocus: Boolean) {
            if (!hasFocus)
                view.hideKeyboard()
        }

        /** Dialog callbacks of the picker that leave the dialog to close by itself. */
        @JvmStatic
        fun noOpDialogDismiss(dialog: DialogInterface): Unit? = Unit

        @JvmStatic
        fun noOpDialogCancelBridge(dialog: DialogInterface): Unit? = Unit
    }
}
