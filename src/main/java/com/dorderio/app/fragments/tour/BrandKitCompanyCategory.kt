/*
 * Shows the tour step where the user picks a country and a business industry, and saves both when
 * the host asks to move on. Each spinner only displays the current choice: touching it opens a
 * dialog picker, and the pick comes back as a bus event. That event updates the selected field and
 * swaps in a one-item adapter. At setup, the user's country is loaded and any cached industry
 * alias is matched against the category groups in the background. whenReady sends both values to
 * the user details and then runs the caller's continuation.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.userCountryCode
import com.dorderio.app.utilities.loadCountry
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.ensureBusinessCategories
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ref
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.onUiThread
import com.dorderio.core.util.launchAsync
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.toolbarActivity
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.Country
import com.dorderio.app.model.BusEvent

class BrandKitCompanyCategory : ScreenFragment(), Deferrable {
    override val screen = Screen.BRAND_KIT_CATEGORY

    private var selectedCountry: Country? = null
    private var selectedCategory: BusinessCategory? = null

    val sCountry: Spinner? by FragmentLazyView<Spinner>(this, R.id.sCountry, true)
    private val sIndustry: Spinner? by FragmentLazyView<Spinner>(this, R.id.sIndustry, true)

    /**
     * Visible progress acts as a busy flag, so repeat calls during a save are dropped. A missing
     * selection is sent as an empty string. On error the progress is hidden and true is returned.
     * On success it stays visible while trackIndustryAndInvoke runs andDo.
     */
    override fun whenReady(andDo: () -> Unit) {
        if (mainProgress?.visibility != View.VISIBLE) {
            setMainProgressVisibility(View.VISIBLE)

            val category = selectedCategory?.alias ?: ""
            val code = selectedCountry?.countryCode ?: ""

            activity?.updateUserDetails("country_code" to code, "company_industry" to category, onError = { _ ->
                setMainProgressVisibility(View.GONE)
                true
            }) {
                trackIndustryAndInvoke(category, andDo)
            }
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // The loaded country arrives through the same onCountrySelected used for picker events.
        userCountryCode()?.let {
            toolbarActivity?.loadCountry(it, ::onCountrySelected)
        }

        // preselect the cached company industry
        Cache.getDetails()?.get("company_industry")?.firstOrNull()?.let { categoryAlias ->
            setMainProgressVisibility(View.VISIBLE)

            // Categories must be ensured before Cache.getSortedGroups() is searched for the cached
            // alias. Spinner updates are posted back with onUiThread.
            launchAsync(lifecycleScope, backgroundDispatcher) {
                ref.get()?.activity?.ensureBusinessCategories()

                val china = Cache.getSortedGroups().firstOrNull { it.alias == categoryAlias }

                onUiThread {
                    setMainProgressVisibility(View.GONE)

                    // china is null when no group has the cached alias, and then nothing is
                    // preselected.
                    china?.let { applyCategory(it) }
                }
            }
        }

        // Returning true for every event keeps the spinner's own dropdown from opening. Only
        // ACTION_UP opens the picker, so a single tap opens it once.
        sCountry?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP)
                toolbarActivity?.showDialogScreen(DialogScreen.COUNTRY_PICKER)

            true // Consume all events
        }
        sIndustry?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP)
                toolbarActivity?.showDialogScreen(DialogScreen.BUSINESS_CATEGORY_PICKER)

            true // Consume all events
        }
    }

    override val layoutRes get() = R.layout.fragment_brand_kit_category

    fun onEventMainThread(event: BusEvent) {
        // Unknown commands are ignored, and data is cast to the type the command implies.
        when (event.command) {
            "cmdCountrySelected" -> onCountrySelected(event.data as Country)
            "cmdCategorySelected" -> applyCategory(event.data as BusinessCategory)
        }
    }

    fun onCountrySelected(country: Country) {
        selectedCountry = country
        // If activity is null, the adapter is left unchanged, but selectedCountry has already been
        // updated.
        sCountry?.apply {
            adapter = ArrayAdapter(activity ?: return, R.layout.item_spinner, arrayOf(country.countryName)).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }
        }
    }

    private fun applyCategory(category: BusinessCategory) {
        category.clearCategories()

        selectedCategory = category

        sIndustry?.apply {
            // A category with a null title shows the error string instead.
            adapter = ArrayAdapter(activity ?: return, R.layout.item_spinner, arrayOf(category.title ?: getStringRes(R.string.error))).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }
        }
    }

    companion object {
        private fun BrandKitCompanyCategory.trackIndustryAndInvoke(category: String, andDo: () -> Unit) {
            // With no industry selected, nothing is logged, but andDo still runs.
            if (category.isNotEmpty())
                Analytics.logEvent("company_industry", mapOf("value" to category))

            andDo()
        }
    }
}
