/*
 * A tour banner that shows either copy about custom marketing materials or a discount on the
 * annual plan, and runs a trial countdown timer. On view creation it takes the configured annual
 * SKU. An admin who already owns that SKU gets the customization copy at once. Otherwise a
 * BillingHelper connects and queries purchases and product details, and the companion extensions
 * work out a saving, call applySaving and release the helper. The timer starts in the view
 * lifecycle scope next to the billing path, using the company, calendar and format set in
 * onCreate.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Screen
import com.dorderio.app.model.Company
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.configuredSkus
import com.dorderio.app.utilities.introductoryPeriodCycles
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.getPurchasedProducts
import com.dorderio.app.utilities.isAdmin
import com.dorderio.app.utilities.isSuccessful
import com.dorderio.app.utilities.startOfferFlow
import com.dorderio.app.widget.CustomizationTrialTimer
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.launchSafely
import java.text.DateFormat
import java.util.Calendar

class BannerTourCustomizationTrial : BannerTour(), CustomizationTrialTimer {
    override var company: Company? = null
    override var timeCalendar: Calendar = createUtcCalendar()
    override var timeFormat: DateFormat = createUtcTimeFormat()

    override val timerView: TextView? by FragmentLazyView(this, R.id.tvTimer, true)
    private val titleView: TextView? by FragmentLazyView(this, R.id.tvTitle, true)
    private val offerBadgeView: TextView? by FragmentLazyView(this, R.id.tvOfferBadge, true)

    override val layoutRes: Int
        get() = R.layout.fragment_tour_banner_customization_trial
    override val screen: Screen = Screen.TOUR_BANNER_CUSTOMIZATION_TRIAL

    override fun onBannerAction() {
        activity.startOfferFlow("Get banner offer")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        company = currentCompany()
        timeCalendar = createUtcCalendar()
        timeFormat = createUtcTimeFormat()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // Only the first configured SKU is used as the annual plan checked here and in the billing
        // callbacks.
        val sku = configuredSkus("business_annual", listOf("com.dorderio.business.yearly.2")).first()
        val isCurrentUser = isAdmin()

        // Only admins get this local ownership shortcut; everyone else always goes through the
        // billing query.
        if (isCurrentUser && getPurchasedProducts().contains(sku)) {
            applySaving()
        } else {
            val billing = BillingHelper()

            // Without an attached activity the method returns before connecting, so the layout's
            // default copy stays.
            billing.startConnection(activity ?: return, null) {
                billing.handleBillingResult(this, isCurrentUser, sku, it)
            }
        }

        // The timer runs whichever billing path is taken, and it is cancelled with the view's
        // lifecycle scope.
        viewLifecycleOwner.lifecycleScope.launchSafely {
            startTimer(this, viewLifecycleOwner)
        }
    }

    /**
     * If there's no discount, alter the screen to have copy targeting customization. Otherwise alter it to an
     * offer
     */
    fun applySaving(saving: Int? = null) {
        // A null saving sets the badge to the company name and uses the customization title; a
        // saving changes only the title and leaves the badge text from the layout.
        if (saving == null) {
            (offerBadgeView)?.text = company?.companyName
            (titleView)?.text = getStringWithArgs(R.string.use_d_custom_marketing_materials, SupportContact.customMaterialCount())
        } else {
            (titleView)?.text = getStringWithArgs(R.string.get_d_off_the_annual_plan, saving)
        }
    }

    companion object {

        private fun BillingHelper.handleBillingResult(f: BannerTourCustomizationTrial, isCurrentUser: Boolean, sku: String, result: BillingResult) {
            // If the connection fails, the customization copy is shown and the helper is released,
            // since no query follows.
            if (result.isSuccessful()) {
                queryPurchases(subscriptionSkus = SupportContact.productIds()) { error, productDetails, purchases ->
                    handleProducts(f, isCurrentUser, sku, error, productDetails, purchases)
                }
            } else {
                f.applySaving()
                release()
            }
        }

        /**
         * If the admin already owns the annual plan, the copy targeting customization stays. Otherwise the offered
         * discount is shown, if there is one
         */
        private fun BillingHelper.handleProducts(f: BannerTourCustomizationTrial, isCurrentUser: Boolean, sku: String, error: BillingResult?, productDetails: List<SkuDetails>, purchases: List<Purchase>) {
            var saving: Int? = null

            if (error == null) {
                // An admin who owns the SKU keeps a null saving, so the customization copy is
                // shown.
                if (isCurrentUser && purchases.any { sku in it.skus }) {
                    f.applySaving(saving)
                    release()
                    return
                }

                val details = productDetails.firstOrNull { it.sku == sku }

                // A saving needs both a positive introductory price and at least one introductory
                // cycle; a null cycle count counts as 0.
                if (details != null && details.introductoryPriceAmountMicros > 0L) {
                    val monthly = details.introductoryPeriodCycles()

                    if ((monthly ?: 0) > 0) {
                        // Micros are divided by 1E6 to get currency units, so 4990000 micros
                        // becomes 4.99.
                        saving = Iab.calculateSaving(details.introductoryPriceAmountMicros / 1E6, details.priceAmountMicros / 1E6)
                    }
                }
            }

            // A query error, a missing SKU or no introductory offer all leave saving null here,
            // and the helper is released on every outcome.
            f.applySaving(saving)
            release()
        }
    }
}
