/*
 * Shows a bottom-sheet list of countries to pick from, optionally narrowed to the codes passed in
 * "argCountryCodes". getItemsOrNull loads the list once and caches it in countries, and
 * filterCountries later narrows that cache as the user types. Rows whose code is "DISABLED" are
 * shown as dividers that cannot be picked. Tapping any other row posts a "cmdCountrySelected"
 * event carrying the country, then closes the sheet.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Country
import com.dorderio.app.utilities.test.countryPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.identifierOf
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.setImageFromResource
import com.dorderio.core.util.showKeyboardOnFocus
import com.dorderio.core.util.showToastResFromFragment
import com.dorderio.core.util.textExtra
import com.dorderio.core.util.textOf
import com.dorderio.core.util.toLowerCaseLocaleIndependent

class CountryPicker : RecyclerDialogFragment<Country>() {

    companion object {
        const val DIVIDER_VIEW_TYPE = 1
    }

    override val name = "Country Picker"

    override val type = DialogScreenFragment.Type.SHEET

    override val isPro: Boolean = false

    override fun isFullWidth(viewType: Int): Boolean = true

    override val layout = R.layout.dialog_country_picker

    private var countries: List<Country>? = null

    private val closeButton: View by FragmentLazyView<View>(this, R.id.bClose)
    private val searchLayout: View by FragmentLazyView<View>(this, R.id.rlSearch)
    private val searchField: TextView by FragmentLazyView<TextView>(this, R.id.etSearch)
    private val titleView: TextView by FragmentLazyView<TextView>(this, R.id.tvTitle)

    /**
     * On failure, the loader callback shows a toast and dismisses the sheet. A null result is
     * still cached, and the method then returns an empty list. The cache holds the
     * already-narrowed list, so later searches only see the passed-in codes.
     */
    override fun getItemsOrNull(): List<Country> = countries ?: Country.loadCountries(activity) {
        showToastResFromFragment(R.string.terrible_failure)
        dismiss()
    }.let { countries ->
        // Only keep the countries whose codes were passed in, if any were
        arguments?.getStringArrayList("argCountryCodes")?.let { qualifiedCodes ->
            countries?.filter { qualifiedCodes.contains(it.countryCode) }
        } ?: countries
    }.also { countries = it } ?: emptyList()

    override fun refreshFromNetwork() {}

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        // Registers these views with countryPicker; dividers register their rows the same way in
        // bind.
        countryPicker.button.close.set(closeButton)
        countryPicker.textField.search.set(searchField)

        // Search is only offered for longer lists
        if ((arguments?.getStringArrayList("argCountryCodes")?.size ?: Int.MAX_VALUE) < 16)
            searchLayout.visibility = View.GONE
        else {
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

            searchField.onTextChanged { s, _, _, _ -> filterCountries(s.toString()) }
            searchField.showKeyboardOnFocus()

            closeButton.setOnClickListener { dismiss() }
        }

        if (!textExtra().isNullOrEmpty()) {
            titleView.text = textExtra()
            titleView.visibility = View.VISIBLE
        }
    }

    /**
     * Matching is a case-insensitive substring test on countryName. Divider rows survive only if
     * their name matches the query.
     */
    private fun filterCountries(query: String = searchField.textOf) {
        if (query.isNotEmpty() && countries != null)
            // Filters the cached countries, not the items currently shown, so shortening the query
            // widens the results again.
            setItems(
                countries!!.filterTo(ArrayList()) {
                    if (!it.countryName.contains(query, ignoreCase = true))
                        false
                    else
                        true
                }
            )
        else
            setItems()
    }

    /**
     * The "DISABLED" code marks a row as a divider.
     */
    override fun getItemViewType(position: Int) =
        if (items[position].countryCode == "DISABLED") DIVIDER_VIEW_TYPE else 0

    /**
     * Both view types share one layout; DividerViewHolder only clears the background and skips the
     * flag.
     */
    override fun getLayoutResId(viewType: Int): Int = R.layout.item_country

    override fun onCreateViewHolder(v: View, viewType: Int): ItemViewHolder =
        if (viewType == DIVIDER_VIEW_TYPE)
            DividerViewHolder(v)
        else
            ViewHolder(v)

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]

        // Taps on dividers are ignored and leave the sheet open.
        if (item.countryCode != "DISABLED") {
            BusEvent("cmdCountrySelected", item).postDelayed()
            dismiss()
        }
    }

    inner class ViewHolder(v: View) : ItemViewHolder(v) {
        val flagView: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivFlag) }
        private val nameView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }

        override fun bind(position: Int, item: Country) {
            // The flag drawable is looked up by name, so code "US" becomes "flag_us".
            flagView.setImageFromResource(identifierOf("flag_${item.countryCode.toLowerCaseLocaleIndependent()}", "drawable"))
            nameView.text = item.countryName
        }
    }

    inner class DividerViewHolder(v: View) : ItemViewHolder(v) {
        private val nameView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }

        init {
            v.background = null
        }

        override fun bind(position: Int, item: Country) {
            countryPicker.button.set(itemView, item.countryCode)
            nameView.text = item.countryName
        }
    }
}
