/*
 * Lets a business pick its industry during onboarding, either by tapping an option card in a grid
 * or by typing into a search row shown as the list's header. Grid taps arrive through
 * selectedIdsFlow and search picks through the suggestion click listener, and both end in
 * selectedIndustry, whose non-null value enables the next button. Submitting saves the industry as
 * company_industry on the user, then starts TemplateAutomationActivity with request code 9201. A
 * RESULT_OK from that activity finishes the hosting activity. The search text is kept in
 * searchQuery so it survives recreation and rebinding of the search row.
 */
package com.dorderio.app.fragments.tour

import adapter.SuggestionAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.network.Repository
import com.dorderio.app.sendCommand
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.promptSignIn
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getStringById
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.TitledIconInfo
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.getStringByName
import com.dorderio.core.util.launchIO
import com.dorderio.core.util.onChange
import com.dorderio.core.util.onFocus
import com.dorderio.core.util.textString
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import com.dorderio.app.model.IndustryOption

class BusinessOnboardingSetupIndustry : OptionSelectionScreen<IndustryItem>(), AccountSetupScreenBase {
    private val repository: Repository = Dorderio.repository
    override val screen: Screen = Screen.BUSINESS_ONBOARDING_SETUP_INDUSTRY
    /**
     * Evaluates the inherited reason once and keeps that value for the rest of the fragment's
     * life.
     */
    override val reason: String by lazy { super.reason }
    override val refreshOnResume = true
    /**
     * The industry that submitting will save, set either from the grid selection or from a picked
     * search suggestion.
     */
    private var selectedIndustry: MutableStateFlow<IndustryOption?> = MutableStateFlow(null)
    private var searchQuery = ""
    /**
     * Set when a suggestion is picked, so the text change that follows does not reopen the
     * dropdown; showSuggestions clears it again.
     */
    private var selectedFromSearch = false

    private val qrViewModel: QrViewModel by activityViewModels()

    /**
     * Never returns null: with no cached options the list is empty, which also makes
     * isEmptyStateVisible true.
     */
    override fun getItemsOrNull(): List<IndustryItem> = Cache.defaultIndustryOptions?.map { IndustryItem(it.option) } ?: emptyList()
    override val headerCount: Int get() = 1
    /**
     * Three columns in landscape or on tablets, two otherwise.
     */
    override val spanCount get() =
        if (isLandscape() || isTablet)
            3
        else
            2

    override fun canRefresh(): Boolean = false
    override val isEmptyStateVisible: Boolean get() = getItemsOrNull().isEmpty()

    override val setupActivity: ToolbarActivity? get() = toolbarActivity

    override val isSubscribed get() = super<OptionSelectionScreen>.isSubscribed && super<AccountSetupScreenBase>.isSubscribed

    override val isIdle: Boolean get() = super<OptionSelectionScreen>.isIdle && super<AccountSetupScreenBase>.isSubscribed

    override fun notifyLayoutDone() {
        setSetupLoading(false)
    }

    override fun onDismiss() = super<AccountSetupScreenBase>.onDismiss()

    override fun onEventMainThread(event: BusEvent) = super<AccountSetupScreenBase>.onEventMainThread(event)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the empty default when there is no saved state or no saved query.
        searchQuery = savedInstanceState?.getString(QUERY) ?: searchQuery
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(QUERY, searchQuery)
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        val padding = dpToPx(12)
        recyclerView.setPadding(padding, padding, padding, padding)

        // Each change of the grid selection redraws the cards and, when something is selected,
        // resolves the first selected id through Cache.defaultIndustryOptions into
        // selectedIndustry.
        selectedIdsFlow.onEach {
            refreshAdapter()

            if (it.isNotEmpty()) {
                selectedIndustry.value = Cache.defaultIndustryOptions?.get(it.first())?.option
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // The next button is enabled only while an industry is chosen.
        selectedIndustry.onEach {
            setNextEnabled(it != null)
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun refreshFromNetwork() {
        lifecycleScope.launchIO {
            // The returned list is not used here; a null result counts as failure and adds an
            // error toast, and the list is reloaded either way.
            val industries = repository.getRootIndustryOptions("en")
            if (industries == null) {
                reloadAndNotify()
                showErrorToast()
            } else {
                reloadAndNotify()
            }
        }
    }

    override fun onSubmit() {
        // The guards run in order: a busy screen does nothing, a signed-out user is sent to sign
        // in, and with no industry chosen the call returns before any progress is shown.
        if (!isIdle) return
        if (!isSignedIn()) {
            promptSignIn()
            return
        }
        val industryId = selectedIndustry.value?.key ?: return
        setProgressVisibility(View.VISIBLE)
        // Read once before the asynchronous update, so the analytics event and the launch extras
        // carry the same reason.
        val setupReason = reason
        // On failure the progress indicator is hidden again and true is returned to
        // updateUserDetails.
        activity?.updateUserDetails(arrayOf("company_industry" to industryId), onFailure = {
            setProgressVisibility(View.GONE)
            true
        }) {
            Analytics.track("company_industry", mapOf("value" to industryId, "reason" to setupReason))
            setProgressVisibility(View.GONE)
            // The text extra is a string resource looked up by name, the id with hyphens turned
            // into underscores, so an id such as food-service looks up food_service. The logo and
            // its thumbnail come from the QR view model shared with the activity.
            val pairs = arrayOf(
                "argOnboardingWorkspaceForCustomization" to industryId,
                "argReason" to setupReason,
                "text" to getStringByName(industryId.replace('-', '_')),
                "argSelectedIndustry" to selectedIndustry.value?.stringRes?.let { getStringById(it) },
                "argCompanyLogo" to qrViewModel.uiState.value.commonQrFields[QrViewField.AddLogo]?.value,
                "argCompanyLogoThumb" to qrViewModel.uiState.value.commonQrFields[QrViewField.AddLogo]?.thumbUrl,
            )
            val intent = activity?.let { createIntent(it, TemplateAutomationActivity::class.java, *pairs) }
            if (intent != null) startActivityForResult(intent, 9201)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return ends onboarding. The extra's presence decides whether the
        // finish command is sent, while the hosting activity is finished with the same result
        // either way.
        if (requestCode == 9201 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("argOnboardingWorkspaceForCustomization")) {
                sendCommand("cmdFinishedBusinessOnboarding")
            }
            activity?.setResult(resultCode)
            activity?.finish()
        }
    }

    /**
     * View type -2 is the search row; every other type is an option card.
     */
    override fun createViewHolder(v: View, viewType: Int): BaseItemHolder =
        if (viewType == -2) SearchViewHolder(v) else OptionViewHolder(v)

    override fun getLayoutResId(viewType: Int): Int =
        if (viewType == -2) {
            R.layout.item_industry_search
        } else {
            R.layout.item_business_type_option
        }

    inner class SearchViewHolder(v: View) : BaseItemHolder(v) {
        val searchField: AutoCompleteTextView by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<AutoCompleteTextView>(R.id.etSearch)
        }
        /**
         * Stays true until the first layout after binding has shown the keyboard; after that,
         * rebinding only restores the text.
         */
        var shouldRestoreText = true

        init {
            searchField.onChange {
                // The trimmed text becomes searchQuery, so it is what gets saved and restored.
                searchQuery = it.toString().trim()
                search(searchQuery)
            }
            searchField.setOnItemClickListener { _, clickView, _, _ ->
                // Suggestions only carry the displayed name, so look the industry up by it
                val text = ((clickView as? ViewGroup)?.getChildAt(0) as? TextView)?.textString()
                val industry = Cache.getIndustryOptions()?.firstOrNull {
                    it.stringRes?.let { res -> getStringById(res) } == text || it.defaultName == text
                }
                if (industry != null) {
                    // The picked industry is set directly and submitted at once, without waiting
                    // for the next button.
                    select(null)
                    selectedFromSearch = true
                    selectedIndustry.value = industry
                    onSubmit()
                }
            }
            // Gaining focus reruns the search with the current text, so suggestions can reappear.
            searchField.onFocus {
                search(searchField.textString())
            }
        }

        fun search(query: String) {
            // Queries under two characters show nothing. The 100 ms check clears the dropdown only
            // if the text is still short by then, so a quick keystroke that lengthens it is not
            // undone.
            if (query.length < 2) {
                runDelayed(100L) { clearAdapterIfShort() }
                return
            }
            val industryData = Cache.getIndustryOptions()

            // Matches on the default name or the localized name, ignoring case, and lists the
            // localized name when one exists. Typing "ret" matches an option named Retail, and
            // Retail is what is listed.
            val industryItems = industryData
                ?.asSequence()
                ?.filter { matchesIndustry(query, it) }
                ?.map { getIndustryName(it) }
                ?.toList()

            if (industryItems != null) {
                runDelayed(100L) {
                    showSuggestions(query, industryItems)
                }
            }
        }

        private fun clearAdapterIfShort() {
            if (searchField.textString().length < 2) {
                searchField.setAdapter(null)
                searchField.dismissDropDown()
            }
        }

        private fun matchesIndustry(query: String, industry: IndustryOption): Boolean =
            industry.defaultName.contains(query, ignoreCase = true) ||
                industry.stringRes?.let { getStringById(it).contains(query, ignoreCase = true) } == true

        private fun getIndustryName(industry: IndustryOption): String? {
            val nameRes = industry.stringRes
            return if (nameRes != null) getStringById(nameRes) else industry.defaultName
        }

        private fun showSuggestions(query: String, names: List<String?>) {
            if (selectedFromSearch) {
                // The text change came from picking a suggestion
                selectedFromSearch = false
            } else if (searchField.textString() == query) {
                // An empty match list sets no adapter and closes the dropdown.
                val adapter = if (names.isNotEmpty()) SuggestionAdapter(activity ?: return, query, names) else null
                searchField.setAdapter(adapter)
                if (adapter != null) searchField.showDropDown() else searchField.dismissDropDown()
            }
        }

        override fun bind(position: Int, item: IndustryItem) {
            // The search row holds no industry
        }

        override fun onPositionChanged(position: Int) {
            // Setting the text fires the change listener, which reruns the search for the restored
            // query.
            searchField.setText(searchQuery)

            if (shouldRestoreText) {
                // The keyboard is shown only on the first layout; later position changes just
                // restore the text.
                onLaidOut {
                    shouldRestoreText = false
                    activity?.showKeyboard(searchField)
                }
            }
        }
    }

    companion object {
        const val QUERY = "QUERY"
    }
}

/** An industry as the grid lists it: its option's icon and name. */
class IndustryItem(val option: IndustryOption) : TitledIconInfo {
    /**
     * The icon is always given as a resource id, never as a drawable.
     */
    override val iconRes: Int get() = option.icon
    override val icon: Drawable? get() = null
    override val title: String get() = option.title
    override val titleRes: Int? get() = option.stringRes
}
