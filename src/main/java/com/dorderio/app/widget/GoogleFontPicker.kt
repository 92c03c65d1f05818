/*
 * Shows a sheet listing Google fonts that the user can search, narrow by language subset, and open
 * into a family's variants before picking one. When no fonts are cached, refreshFromNetwork
 * fetches them through the repository and then runs search. search either reloads the full family
 * list or filters Fonts.customFonts, a flattened list of families plus variants that it builds on
 * a background task the first time. Tapping a multi-variant family fills familyFonts and shows
 * just its variants, and back clears them and reruns the search. Picking a single font posts
 * cmdFontSelected with the brand kit context, unless the pro check stops it.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.GoogleFont
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.dismissProgress
import com.dorderio.app.utilities.isProUser
import com.dorderio.app.utilities.upgradeToPro
import com.dorderio.app.utilities.test.googleFontPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getStringRes
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.applySearchKeyboard
import com.dorderio.core.util.bind
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.launchWithLifecycle
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.showToastFromFragment
import com.dorderio.core.util.textOf
import com.dorderio.core.util.uiThread
import java.util.concurrent.CancellationException

class GoogleFontPicker : RecyclerDialogFragment<GoogleFont>() {

    /**
     * Family whose variants are on screen; once the full list returns, setItems scrolls back to it
     * and then clears it.
     */
    private var selectedFont: GoogleFont? = null

    override val name = "Google Font Picker"
    override val type = DialogScreenFragment.Type.SHEET

    /**
     * Variants of the tapped family; non-empty means the picker is in family view, which setItems,
     * search and the back button all check.
     */
    private val familyFonts = ArrayList<GoogleFont>()

    /**
     * Read from arguments in onCreate; when enabled it skips the pro check and travels as the
     * event extra.
     */
    private var brandKitContext = BrandKitContext.default
    /**
     * "ALL" disables subset filtering; any other value must appear in a font's subsets.
     */
    private var languageFilter = "ALL"

    private val repository: Repository = Dorderio.repository

    val fontLanguageButton: View by FragmentLazyView<View>(this, R.id.bFontLanguage)
    private val closeButton: View by FragmentLazyView<View>(this, R.id.bClose)
    private val backButton: View by FragmentLazyView<View>(this, R.id.bBack)
    val fontFamilyLayout: View by FragmentLazyView<View>(this, R.id.rlFontFamily)
    private val searchLayout: View by FragmentLazyView<View>(this, R.id.rlSearch)
    private val searchField: EditText by FragmentLazyView<EditText>(this, R.id.etSearch)
    val fontFamilyText: TextView by FragmentLazyView<TextView>(this, R.id.tvFontFamily)

    override fun onCreateViewHolder(v: View, viewType: Int) = ViewHolder(v)

    /**
     * With fonts cached it only redraws; otherwise it fetches, and on success searches with the
     * current field text. On failure the toast's second line depends on connectivity: retry soon
     * versus check the connection.
     */
    override fun refreshFromNetwork() {
        if (Fonts.brandKitFonts.isNotEmpty())
            notifyDataSetChanged()
        else {
            launchWithLifecycle(lifecycleScope) {
                if (repository.fetchGoogleFonts())
                    search()
                else {
                    this@GoogleFontPicker.showToastFromFragment(
                        "${getStringRes(R.string.could_not_access_google_fonts)}\n${getStringRes(if (activity.isNetworkAvailable()) R.string.please_try_again_soon else R.string.please_check_your_connection)}"
                    )
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * A family with more than one variant expands in place; variants for which selectVariant
     * returns null are left out.
     */
    override fun onItemClick(v: View, position: Int) {
        val f = items[position]

        if (f.variants.size > 1) {
            selectedFont = f
            with(familyFonts) {
                for (name in f.variants) {
                    val variant = f.selectVariant(name)

                    if (variant != null)
                        add(variant)
                }
            }
            fontFamilyText.text = f.displayVariant
            setItems(familyFonts)
        } else if (!brandKitContext.enabled && !isProUser)
            upgradeToPro(activity, "Add Google font")
        else {
            BusEvent("cmdFontSelected", data = f, extra = brandKitContext).postDelayed()
            dismiss()
        }
    }

    /**
     * Full family list narrowed by language, e.g. with filter "latin" only fonts whose subsets
     * contain "latin" remain.
     */
    override fun getItemsOrNull() = Fonts.brandKitFonts.let {
        if (languageFilter == "ALL") it else it.filter { languageFilter in it.subsets }
    }

    /**
     * The header toggle runs in a coroutine, so it reads familyFonts as it is when the coroutine
     * executes.
     */
    override fun setItems(items: Collection<GoogleFont>?) {
        launchWithLifecycle(lifecycleScope) {
            if (familyFonts.isEmpty()) {
                searchLayout.visibility = View.VISIBLE
                fontFamilyLayout.visibility = View.GONE
            } else {
                searchLayout.visibility = View.GONE
                fontFamilyLayout.visibility = View.VISIBLE
            }
        }

        // A failing super.setItems is logged and replaced by an empty list with progress
        // dismissed; cancellation is rethrown so coroutine cancellation still propagates.
        val error = try {
            super.setItems(items)
            null
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(6, e)
            e
        }

        if (error != null) {
            super.setItems(emptyList())
            activity.dismissProgress()
        }

        if (items != null) {
            launchWithLifecycle(lifecycleScope) {
                notifyDataSetChanged()

                // Scrolling back happens only after leaving family view, landing the previously
                // opened family 32dp from the edge.
                selectedFont?.let {
                    if (familyFonts.isEmpty()) {
                        // indexOf gives the index within the new collection; getViewPosition
                        // converts it to the list's view position.
                        val newIndex = getViewPosition(items.indexOf(it))
                        scrollToPosition(newIndex, 32.dpToPixelsInt)
                        selectedFont = null
                    }
                }

                notifyItemsChanged()
            }
        }
    }

    override fun getDialogLayoutResId() = R.layout.dialog_google_font_picker

    override fun getLayoutResId(viewType: Int) = R.layout.item_google_font

    /**
     * Registers the language, close, back and search views with the googleFontPicker handles, and
     * keeps the keyboard hidden when the sheet opens.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        googleFontPicker.button.language.set(fontLanguageButton)
        googleFontPicker.button.close.set(closeButton)
        googleFontPicker.button.back.set(backButton)
        googleFontPicker.textField.search.set(searchField)

        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        // Every edit reruns search, so clearing the field restores the full list.
        searchField.onTextChanged { s, _, _, _ -> search(s.toString()) }
        searchField.applySearchKeyboard()

        fontLanguageButton.setOnClickListener {
            Fonts.showLanguagePicker(this@GoogleFontPicker, searchField, true)
        }

        closeButton.setOnClickListener { dismiss() }

        // Acts only in family view; clearing familyFonts first makes the following setItems show
        // the search header again.
        backButton.setOnClickListener {
            if (familyFonts.isNotEmpty()) {
                familyFonts.clear()
                search()
            }
        }
    }

    /**
     * Case-insensitive substring match on displayVariant over families and variants alike, e.g.
     * query "ro" matches a displayVariant of "Roboto".
     */
    fun filterFonts(query: String) {
        val filtered = Fonts.customFonts.filter { f ->
            val filters = languageFilter == "ALL" || languageFilter in f.subsets

            filters && f.displayVariant.contains(query, true)
        }

        setItems(filtered)
    }

    /**
     * Reported as pro only while no fonts have been cached.
     */
    override val isPro: Boolean get() = Fonts.brandKitFonts.isEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A saved filter from a recreated fragment wins over the default language from
        // Fonts.getFontLanguage.
        languageFilter = savedInstanceState?.getString(FONT_SUBSET_KEY) ?: Fonts.getFontLanguage()

        if (arguments?.containsKey("argBrandKitContext") == true)
            // The context is passed as an enum ordinal; an ordinal outside values() would throw
            // here.
            brandKitContext = BrandKitContext.values()[ensureArguments().getInt("argBrandKitContext")]
    }

    fun onEventMainThread(event: BusEvent) {
        // Only the language picker opened by this instance matches, since its count must equal
        // this fragment's hashCode; a null text keeps the current filter.
        if (event.command == "cmdFontLanguageSelected" && event.count == hashCode() && hasActiveView) {
            languageFilter = event.text ?: languageFilter
            searchField.setText(null)
            reload()
        }
    }

    override fun onPause() {
        // Font loading is released before the fragment pauses.
        Fonts.releaseFontThread(requireActivity())
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(FONT_SUBSET_KEY, languageFilter)
    }

    /**
     * Empty text reloads the family list; non-empty text does nothing until data is loaded, and it
     * always leaves family view by clearing familyFonts.
     */
    private fun search(text: String = textOf(searchField)) {
        if (text.isEmpty())
            reload()
        else if (isDataLoaded()) {
            val error = try {
                familyFonts.clear()
                // The flattened list is built once on a background task with loading shown; later
                // searches filter it synchronously.
                if (Fonts.customFonts.isEmpty()) {
                    isLoading = true
                    doAsync(scope = lifecycleScope) {
                        val error = try {
                            // Expand every family with its variants before searching through them
                            val fonts = ArrayList<GoogleFont>()
                            // Each family is followed directly by its variants, so results keep
                            // variants next to their family.
                            for (f in Fonts.brandKitFonts) {
                                fonts.add(f)
                                if (f.variants.size > 1) {
                                    for (name in f.variants) {
                                        val variant = f.selectVariant(name, true)
                                        if (variant != null)
                                            fonts.add(variant)
                                    }
                                }
                            }
                            // Families and their variants go into the same list, so a query can
                            // match either a family or a single variant. A build that finds the
                            // list filled meanwhile by another search's build leaves it as it is.
                            synchronized(Fonts.customFonts) { if (Fonts.customFonts.isEmpty()) Fonts.customFonts.addAll(fonts) }
                            // The field is read again because the user may have typed more or
                            // cleared it while the list was being built.
                            uiThread { picker ->
                                val query = textOf(picker.searchField)
                                if (query.isNotEmpty())
                                    picker.filterFonts(query)
                            }
                            null
                        } catch (e: Throwable) {
                            if (e is CancellationException) throw e
                            logThrowable(6, e)
                            e
                        }

                        // A partial build is cleared on the UI thread so the next search starts
                        // over, then the list is redrawn and progress dismissed.
                        if (error != null) {
                            uiThread { picker ->
                                try {
                                    Fonts.customFonts.clear()
                                } catch (e: Throwable) {
                                    if (e is CancellationException) throw e
                                    logThrowable(6, e)
                                }
                                picker.notifyDataSetChanged()
                                picker.activity.dismissProgress()
                            }
                        }
                    }
                } else {
                    filterFonts(text)
                }
                null
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logThrowable(6, e)
                e
            }

            // Same recovery for a failure raised on the synchronous path, such as during
            // filtering.
            if (error != null) {
                try {
                    Fonts.customFonts.clear()
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logThrowable(6, e)
                }
                notifyDataSetChanged()
                activity.dismissProgress()
            }
        }
    }

    /**
     * Binds one font row, showing an expand indicator for multi-variant families and drawing the
     * name in its own typeface once loaded.
     */
    inner class ViewHolder(v: View) : ItemViewHolder(v) {
        private val nameView: TextView by bind(R.id.tvName)
        private val expandButton: View by bind(R.id.bExpand)
        private val progressBar: View by bind(R.id.progressBar)

        override fun bind(position: Int, item: GoogleFont) {
            (if (item.variants.size > 1) googleFontPicker.button.expand else googleFontPicker.button.use)
                .set(itemView, item.displayVariant)
            nameView.text = item.displayVariant
            expandButton.visibility = if (item.variants.size > 1) View.VISIBLE else View.GONE
            // Resetting the spinner and typeface keeps a recycled row from showing the previous
            // item's font while this one loads.
            progressBar.visibility = View.VISIBLE
            nameView.typeface = null
            // Without an attached activity the row stays in its loading state.
            val activity = this@GoogleFontPicker.activity ?: return

            Fonts.loadTypeface(activity, item) { typeface ->
                // The holder may have been recycled for another item by the time the font loads
                if (currentPosition() == position) {
                    progressBar.visibility = View.INVISIBLE
                    nameView.typeface = typeface
                }
            }
        }
    }

    companion object {
        /**
         * Bundle key under which the language filter survives recreation.
         */
        const val FONT_SUBSET_KEY = "FONT_SUBSET"
    }
}
