/*
 * Shows one option for each UnitFilter value and applies the tapped one. Users without a company
 * membership get the unit saved locally at once. Members first have their user details fetched
 * with the membership included, the unit written into that JSON, and the object sent back with a
 * PUT to the company membership endpoint. The unit is saved locally only when that request returns
 * a non-null result. saveUnitFilter is the one place that updates the cache and preferences,
 * notifies listeners and closes the picker.
 */
package com.dorderio.app.widget

import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.scheduleTask
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.hasCompanyMembership
import com.dorderio.app.utilities.offerSupport
import com.dorderio.app.utilities.primaryCompanyId
import com.dorderio.app.utilities.secondaryCompanyId
import com.dorderio.app.utilities.shouldSkipCredentials
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.app.utilities.useSecondaryCompany
import com.dorderio.app.utilities.userPreferences
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.putString
import com.dorderio.core.fragment.TitledIconInfo
import com.dorderio.core.util.toPrefString
import com.dorderio.core.util.toolbarActivity
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.json.JSONObject

@AndroidEntryPoint
class UnitFilterPicker : BaseHiltFragment<UnitFilterPicker.Option>() {

    /** A unit filter as an option of this picker: its title, without an icon. */
    class Option(val unitFilter: UnitFilter) : TitledIconInfo {
        override val iconRes: Int? get() = null
        override val icon: Drawable? get() = null
        override val title: String get() = unitFilter.title
        override val titleRes: Int? get() = null
    }

    @Inject
    lateinit var userRepository: UserRepository

    override val name = "Unit Filter Picker"

    /**
     * One Option per enum value, in the enum's declaration order.
     */
    override fun getItemsOrNull(): List<Option> = UnitFilter.values().map(::Option)

    /**
     * Formats the two resolved strings into the s1_s2_in_brackets resource.
     */
    val title
        get() = getStringWithArgs(
            R.string.s1_s2_in_brackets,
            getStringRes(R.string.paper_size),
            getStringRes(R.string.measurement_unit)
        )

    override val iconAlwaysVisible
        get() = changedByUser

    private var changedByUser = false

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)
        // Set after super.onViewCreated2 so these values are applied on top of the base setup.
        titleView?.text = title
        titleView?.visibility = View.VISIBLE
    }

    override fun onItemClick(v: View, position: Int) {
        // Every branch below hides this progress again: at once, in the request callback, or on a
        // failed or unusable fetch.
        toolbarActivity?.showProgress(R.string.processing)
        val paperMeasurementUnit = items[position].unitFilter
        val userPrefs = userPreferences()
        // Logged before anything is saved, so the event is recorded even when the server update
        // later fails.
        Analytics.logEvent("Changed unit filter", mapOf("paper_measure_unit" to paperMeasurementUnit.toPrefString()))

        if (!hasCompanyMembership()) {
            toolbarActivity?.hideProgress()
            saveUnitFilter(paperMeasurementUnit, userPrefs)
        } else {
            // Store the unit on the membership first and apply it locally once the server accepted it
            lifecycleScope.launch {
                // Runs in the fragment's lifecycleScope, so the fetch and the code after it are
                // cancelled if the fragment is destroyed first.
                val userDetailsResponse = userRepository.fetchUserDetails(fetchMembership = true)
                if (userDetailsResponse is UserDetailsResponse.Success) {
                    // The safe cast yields null when the payload is not a JSONObject, which leads
                    // to the missing-member-id branch below.
                    val userDetails = userDetailsResponse.result.result as? JSONObject
                    userDetails?.put("paper_measure_unit", paperMeasurementUnit.toPrefString())

                    // optLong returns 0 when "id" is absent or not numeric, so 0 is treated as no
                    // member id.
                    val memberId = userDetails?.optLong("id") ?: 0L

                    if (userDetails != null && memberId != 0L) {
                        // Example: brand 12 and member 345 give the endpoint
                        // "brand/companies/12/memberships/345".
                        val brandId = if (useSecondaryCompany()) secondaryCompanyId() else primaryCompanyId()
                        val endpoint = String.format("brand/companies/%1\$s/memberships/%2\$s", brandId, memberId)
                        // The whole user details object is sent as the body, now carrying the new
                        // paper_measure_unit value.
                        val body = userDetails.toJsonRequestBody()
                        val baseUrl = AppConfig.businessApiUrl
                        val method = MethodType.PUT

                        val doNotAppendCredentials = shouldSkipCredentials()

                        FirestarterK<JSONObject>(
                            env = baseUrl,
                            endpoint = endpoint,
                            params = body,
                            method = method,
                            doNotAppendCredentials = doNotAppendCredentials
                        ) { result ->
                            toolbarActivity?.hideProgress()
                            // The local save waits for a non-null result; on failure an error is
                            // shown and the picker stays open.
                            if (result.result != null) saveUnitFilter(paperMeasurementUnit, userPrefs)
                            else showError()
                        }
                    } else {
                        toolbarActivity?.hideProgress()

                        // If the user accepts, the support request carries the reason and the raw
                        // fetch result: as a JSON object when it is one, otherwise as its string.
                        activity?.offerSupport("missing_member_id") {
                            activity?.contactSupport {
                                it.put("reason", "missing_member_id")
                                val userResponseResult = userDetailsResponse.result.result
                                if (userResponseResult is JSONObject)
                                    it.put("http_result", userResponseResult)
                                else it.put("http_result", userResponseResult?.toString())
                            }
                        }
                    }
                } else {
                    // The fetch itself failed, so nothing is saved.
                    toolbarActivity?.hideProgress()
                    showError()
                }
            }
        }
    }

    /**
     * Stores the unit in memory and in preferences under the same paper_measure_unit key used in
     * the server payload. It then posts a delayed bus event and schedules a formats-changed task
     * before dismissing the picker. Both the local branch and the server callback call it.
     */
    private fun saveUnitFilter(paperMeasurementUnit: UnitFilter, userPrefs: SharedPreferences) {
        Cache.unitFilter = paperMeasurementUnit
        userPrefs.putString("paper_measure_unit", paperMeasurementUnit.toPrefString())
        BusEvent("cmdUnitFilterSelected", paperMeasurementUnit).postDelayed()
        scheduleTask("cmdNotifyFormatsChanged")
        dismiss()
    }
}
