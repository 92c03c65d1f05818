/*
 * Implements a pull-out payment screen for licensing stock media, built on LicensePaymentScreen,
 * which supplies the cart state (amount, cartLicenses, licenses, assets, isPaying) and the payment
 * steps used here. onViewCreated2 reads an export flow and an exit flag from the fragment
 * arguments, labels the pay button and, when there is no pro plan and amount is zero or less,
 * shows a stock-image description. The skip button posts bus events that hide the picker and
 * continue unlicensed. After licensing, onLicensed either finishes the activity with the assets or
 * refreshes and keeps paying, then pings one thumbnail per license in the background and posts a
 * success or failure event.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.scheduleTask
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.LibraryAsset
import com.dorderio.app.model.Licenseable
import com.dorderio.app.network.PaymentRepository
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.creditsFor
import com.dorderio.app.utilities.finishWithAssets
import com.dorderio.app.utilities.hasProPlan
import com.dorderio.app.utilities.isUnlimitedPlan
import com.dorderio.app.utilities.pingForLinkThatIsGeneratingDefaults
import com.dorderio.app.utilities.saveCompanyAssetsSelected
import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.idExtra
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.toJson
import com.dorderio.core.util.withArguments
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PullOutMediaLicensePayment : LicensePaymentScreen() {

    /**
     * Null when the argument is absent or out of range; its enum name becomes the text of the
     * posted proceed and licensed events.
     */
    var exportFlow: ExportFlow? = null

    /**
     * Forwarded unchanged as the flag of the cmdProceedUnlicensed and cmdOnLicensed events.
     */
    var exitFlow = false

    override val addAssetButton: TextView? by FragmentLazyView<TextView>(this, R.id.bContext, true)

    private val skipButton: TextView by FragmentLazyView<TextView>(this, R.id.bSkip)

    private val descriptionText: TextView by FragmentLazyView<TextView>(this, R.id.tvDescription)

    private val listShadowView: View by FragmentLazyView<View>(this, R.id.vListShadow, true)

    override val liftView: View? get() = listShadowView

    override val isFullyVisible get() = false

    override val payButton: TextView? by FragmentLazyView<TextView>(this, R.id.bOrder, true)

    override val useCreditsButton: TextView? by FragmentLazyView<TextView>(this, R.id.bBuyCredit, true)

    override val priceText: TextView? by FragmentLazyView<TextView>(this, R.id.tvPrice, true)

    override val priceContainer: View by FragmentLazyView<View>(this, R.id.llOrderTotal)

    override val creditsText: TextView? by FragmentLazyView<TextView>(this, R.id.tvAvailableCredits, true)

    override val layoutRes = R.layout.fragment_pull_out_media_license_payment

    /**
     * Assigning a context also saves whether company assets are selected, from value.isCompany.
     */
    override var context: BrandKitContext = BrandKitContext.current()
        set(value) {
            field = value
            saveCompanyAssetsSelected(value.isCompany)
        }

    override val screen = Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT

    override val publishableKey: String
        get() = PaymentRepository.licenseStripeKey

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        liftOnScrollView?.isNestedScrollingEnabled = false

        // The argument holds an ordinal: the default -1, or any index outside ExportFlow.values(),
        // gives null through getOrNull, while 2 gives the third declared constant.
        exportFlow = (arguments?.getInt("argExportFlow", -1)?.let(ExportFlow.values()::getOrNull))
        // A missing argument reads as false.
        exitFlow = arguments?.getBoolean("argExitFlow") == true

        exportFlow?.let { exportFlow ->
            payButton?.setText(
                when (exportFlow) {
                    ExportFlow.SHARE -> R.string.buy_and_share
                    ExportFlow.DOWNLOAD -> R.string.buy_and_download
                    ExportFlow.CONVERT -> R.string.buy_and_convert
                    ExportFlow.PRINT -> R.string.buy_and_print
                    ExportFlow.SCHEDULE -> R.string.buy_and_schedule
                }
            )

            skipButton.setTextRes(R.string.download_watermarked_draft)
        } ?: run {
            // With no export flow, a nonzero idExtra is used directly as a string resource id for
            // the pay button; toInt keeps only the low 32 bits of the Long.
            if (idExtra() != 0L)
                payButton?.setText(idExtra().toInt())
        }

        if (!hasProPlan && amount <= 0) {
            val businessLicense = cartLicenses.any { it.businessUpsell }
            // Credit count from creditsFor, used to pick the plural form below.
            val n = creditsFor(businessLicense)

            // The get_pro_plus prefix and " | " are left out when any cart license is a business
            // upsell.
            val businessUpsell =
                if (businessLicense)
                    ""
                else
                    "${getStringRes(R.string.get_pro_plus)} | "

            val descriptionText =
                if (isUnlimitedPlan)
                    // A positive n fills the plural with n; zero or negative n falls back to the
                    // fixed string.
                    when {
                        n > 0 -> getQuantityStringWithArgs(
                            R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images,
                            n
                        )
                        else -> getStringRes(R.string.unlimited_access_to_over_x_professional_shutterstock_images)
                    }
                else
                    getStringRes(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)

            this.descriptionText.text = businessUpsell + descriptionText
            this.descriptionText.visibility = View.VISIBLE
        }

        // The picker is hidden first, then the unlicensed continuation is posted with the export
        // flow name and exit flag.
        skipButton.setOnClickListener {
            BusEvent("cmdHidePullOutPicker").post()

            BusEvent(
                "cmdProceedUnlicensed",
                text = exportFlow?.name,
                flag = exitFlow
            ).post()
        }
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<Licenseable> =
        LicensePayment.ViewHolder(this, v)

    override fun getLayoutResId(viewType: Int): Int = R.layout.item_licenseable_media

    override fun onItemClick(v: View, position: Int) {
        toolbarActivity?.let { activity ->
            val fragment = DialogScreen.IMAGE_VIEWER.create()
            // The tapped item is passed to the image viewer as JSON.
            fragment.withArguments("argLicenseable" to items[position].toJson())
            activity.addFragment(fragment)
        }
    }

    override fun onLicensed(assetsByLicenseId: Map<String, Collection<LibraryAsset>>, assets: List<LibraryAsset>, joParams: JSONObject, close: Boolean) {
        // Read before refreshLicenses runs below; this value is what cmdOnLicensed carries as
        // data.
        val licensed = licenses

        // Without a toolbar activity none of this runs, but the close step at the end still does.
        toolbarActivity?.let { activity ->
            BusEvent("cmdOnLicensedPing", activity.hashCode()).post()

            if (close)
                // The activity finishes with the newly licensed assets followed by the ones
                // gathered earlier.
                activity.finishWithAssets(assets + this.assets)
            else {
                refreshLicenses()

                // Collected so a later close can return them together.
                this.assets += assets

                if (isPaying) {
                    pay()
                }
            }

            activity.lifecycleScope.launch(ioDispatcher) {
                // Wait until the first asset of each license can be fetched, falling back to its default thumbnail
                var success: Boolean? = true

                // Only the first asset of each license id is checked.
                for (asset in assetsByLicenseId.values.asSequence().map {
                    it.first()
                }) {
                    // Once success stops being true, the remaining assets are skipped.
                    if (success == true) {
                        (asset.getThumbUrlFor(activity) ?: "").let { url ->
                            if (url.isNotEmpty())
                                // Pinging goes on only while the activity is neither finishing nor
                                // destroyed; an empty URL skips the ping and leaves success as it
                                // was.
                                success = pingForLinkThatIsGeneratingDefaults(this, url) { _, _ -> !activity.isFinishing && !activity.isDestroyed }
                        }

                        // A failed thumbnail ping is retried with the default thumbnail URL, if
                        // there is one.
                        if (success == false) {
                            (asset.defaultThumbUrl).let { defaultThumbUrl ->
                                if (defaultThumbUrl.isNotEmpty())
                                    success = pingForLinkThatIsGeneratingDefaults(this, defaultThumbUrl) { _, _ -> !activity.isFinishing && !activity.isDestroyed }
                            }
                        }
                    }
                }

                if (success == true)
                    // Events are posted on the main dispatcher; activity.hashCode() ties them to
                    // this activity.
                    withContext(mainDispatcher) {
                        BusEvent(
                            "cmdOnLicensed",
                            text = exportFlow?.name,
                            count = activity.hashCode(),
                            data = licensed,
                            extra = assetsByLicenseId,
                            flag = exitFlow
                        ).post()
                    }

                if (success == false)
                    withContext(mainDispatcher) {
                        BusEvent("cmdOnLicensedFail", activity.hashCode()).post()
                    }
            }
        }

        // Runs whether or not an activity was present, hiding the picker once the screen closes.
        if (close)
            scheduleTask("cmdHidePullOutPicker")
    }
}
