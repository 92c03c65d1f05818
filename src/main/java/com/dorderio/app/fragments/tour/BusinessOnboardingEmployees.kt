/*
 * Lets the user pick a company size from a grid with one static header row, saves it to the user's
 * details, then routes onward. onCreate reads the enterprise flag and sets a default selection
 * before views exist. Selection changes pass from selectedIdsFlow into selectedEmployees, which
 * drives whether the next button is enabled. onSubmit needs both subscription checks and a
 * selection before it starts the update, and it picks the next step inside the completion block.
 */
package com.dorderio.app.fragments.tour

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.BusinessEmployees
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.linkFor
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.util.openUrl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class BusinessOnboardingEmployees : OptionSelectionScreen<BusinessEmployees>(), AccountSetupScreenBase {
    override val screen = Screen.BUSINESS_ONBOARDING_EMPLOYEES

    override val reason: String by lazy { super.reason }

    var isEnterprise = false

    private val selectedEmployees = MutableStateFlow<BusinessEmployees?>(null)

    override val spanCount: Int
        get() = if (!isLandscape() && !isTablet) 2 else 3
    override val headerCount = 1

    override fun getItemsOrNull() = BusinessEmployees.values().toList()

    val doInitialRefreshFromNetwork: Boolean
        get() = false

    override val setupActivity: ToolbarActivity?
        get() = toolbarActivity

    var keepingSelection = true

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)
        val listPadding = dpToPixelsInt(12)
        recyclerView.setPadding(listPadding, listPadding, listPadding, listPadding)

        // Every selection change redraws all items. An empty selection keeps the previous value,
        // so the next button stays enabled.
        selectedIdsFlow.onEach { ids ->
            notifyDataSetChanged()
            if (ids.isNotEmpty())
                selectedEmployees.value = items[ids.first()]
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        selectedEmployees.onEach {
            setNextEnabled(it != null)
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Counts as subscribed only when both parent types report subscribed.
     */
    override val isSubscribed get() = super<OptionSelectionScreen>.isSubscribed && super<AccountSetupScreenBase>.isSubscribed

    override fun onEventMainThread(event: BusEvent) = super<AccountSetupScreenBase>.onEventMainThread(event)

    fun onSkip() {
        dropOut(false)
    }

    override fun onSubmit() {
        if (!isSubscribed)
            return

        // With no selection the method returns before any progress indicator is shown.
        val businessEmployees = selectedEmployees.value ?: return

        setMainProgressVisibility(View.VISIBLE)
        // The progress indicator is hidden in the event listener as well as in the completion
        // block.
        activity?.updateUserDetails(
            "company_size" to businessEmployees.key,
            eventListener = {
                setMainProgressVisibility(View.GONE)
                true
            }
        ) {
            Analytics.logEvent("company_size", mapOf("value" to businessEmployees.key, "reason" to reason))

            setMainProgressVisibility(View.GONE)

            // A non-enterprise user whose choice has count 100 goes to the intro screen. A count
            // of 101 or more, or any enterprise user, takes the link or lead-dialog path.
            if (!isEnterprise && businessEmployees.count <= 100)
                openScreen(Screen.BUSINESS_ONBOARDING_INTRO)
            else {
                // The key is percent-encoded, with %20 in place of spaces.
                val unboundedSizeKey = if (isEnterprise)
                    "smb%20employees%20enterprise"
                else
                    "smb%20employees"

                val format = linkFor(unboundedSizeKey)
                if (format != null) {
                    // Without an activity to open the page in, fall back to the lead dialog
                    activity?.openUrl(format) ?: showDialog(DialogScreen.SETUP_LEAD)
                } else {
                    // With no link for the key, the lead dialog is shown instead.
                    showDialog(DialogScreen.SETUP_LEAD)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isEnterprise = arguments?.getBoolean("argEnterprise") ?: false
        // A position that is already set is kept. Otherwise enterprise users start on N101_500 and
        // others on the first item.
        if (selectedPosition == null)
            selectedPosition = if (isEnterprise) getItemsOrNull().indexOf(BusinessEmployees.N101_500) else 0

        // Preloading runs only on a fresh creation, not when restoring from saved state.
        if (savedInstanceState == null) {
            preloadIndustries()
        }
    }

    val contentLayoutRes: Int
        get() = super.layoutRes

    override val layoutRes: Int
        get() = R.layout.fragment_business_onboarding_employees

    // View type -2 is the header row
    override fun getLayoutResId(viewType: Int) =
        when (viewType) {
            -2 -> R.layout.item_business_employees_header
            else -> R.layout.item_business_employees_option
        }

    override fun createViewHolder(v: View, viewType: Int): BaseItemHolder =
        if (viewType == -2)
            object : BaseItemHolder(v) {
                // The header row is static
                override fun bind(position: Int, item: BusinessEmployees) = Unit
            }
        else
            OptionViewHolder(v)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only request 9201 with RESULT_OK closes the host activity; other codes and results
            // are ignored.
            9201 -> {
                if (resultCode == Activity.RESULT_OK)
                    activity?.finish()
            }
        }
    }
}
