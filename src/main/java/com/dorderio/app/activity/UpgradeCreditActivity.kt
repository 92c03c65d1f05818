/*
 * Shows the credit-pack upgrade screen, which hosts the credit-pack child screen and offers a
 * subscription next to one-off credit packs. Prices come from Google Play SKU details, or from
 * cached subscription prices when paying by card. CreditPacksViewModel's state flow drives
 * applyState, which updates the order and upgrade buttons and calls bindState to fill the price,
 * trial and due-date rows. Its event flow opens the subscribe dialog when a buy has no pack.
 * SubscriptionIab supplies the billing flow: onSkuDetailsLoaded picks selectedSku, and purchase
 * updates are split between the child screen and the subscription logic.
 */
package com.dorderio.app.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.SubscriptionProducts
import com.dorderio.app.model.Cache
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.BillingConnection
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.StripePayment
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.canUseBilling
import com.dorderio.app.utilities.creditsPerPack
import com.dorderio.app.utilities.currencyFormat
import com.dorderio.app.utilities.freeTrialDays
import com.dorderio.app.utilities.introductoryPricePeriods
import com.dorderio.app.utilities.isBusinessUser
import com.dorderio.app.utilities.isCardPaymentUser
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isSubscribed
import com.dorderio.app.utilities.monthlyCredits
import com.dorderio.app.utilities.monthlyTrialDays
import com.dorderio.app.utilities.referralCredits
import com.dorderio.core.util.shareText
import com.dorderio.app.utilities.skuCandidates
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.app.utilities.weeklyTrialDays
import com.dorderio.app.utilities.yearlyTrialDays
import com.dorderio.app.viewmodel.credits.CreditPacksEvent
import com.dorderio.app.viewmodel.credits.CreditPacksState
import com.dorderio.app.viewmodel.credits.CreditPacksViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.dp
import com.dorderio.core.base.formatNumber
import com.dorderio.core.base.formatString
import com.dorderio.core.base.pluralString
import com.dorderio.core.base.setBoolean
import com.dorderio.core.base.setLong
import com.dorderio.core.base.string
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.setTextResource
import com.dorderio.core.util.settableLazy
import com.dorderio.core.util.textValue
import com.dorderio.core.util.withArguments
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

class UpgradeCreditActivity : ToolbarActivity(), SubscriptionIab {

    override val isBillingEnabled = true
    override var isUpgradeEnabled = true

    init {
        // called for its side effects only, the result is not used
        isCardPaymentUser()
    }

    /**
     * Default method for bindState. onPaymentMethodSelected renders with its argument but does not
     * assign this field.
     */
    override var paymentMethod: PaymentMethod = PaymentMethod.GOOGLE

    /**
     * Passed to currencyFormat by the CARD branch of bindState to format the card price.
     */
    override var currencyCode: String = ""
    /**
     * Sent as argReason to the referral dialog and placed in the explore button's share text.
     */
    override var reasonText: String = ""
    override var subscriptionText: String = ""

    /**
     * These views are looked up on first access, so they must not be read before the layout is
     * set; with non-null types, a missing view fails at that first read.
     */
    private val textMoreView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvTextMore) }
    private val subDescriptionView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvSubDescription) }
    private val subStatusView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvSubStatus) }
    private val disclaimerView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDisclaimer) }
    private val discountView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDiscount) }
    private val monthlyCreditView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvMonthlyCredit) }
    private val tryForFreeView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvTryForFree) }
    private val priceView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPrice) }
    private val dueAfterTrialView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDueAfterTrial) }
    private val priceAfterTrialView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPriceAfterTrial) }
    private val dueFinalView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDueFinal) }
    private val priceFinalView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPriceFinal) }

    private val shareButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bShare) }
    private val upgradeButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bUpgrade) }
    private val orderButton: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.bOrder) }
    private val exploreButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bExplore) }

    private val viewModel by viewModels<CreditPacksViewModel>()

    /**
     * Computed from monthlyCredits() on first read, then reassigned in updateViews once config has
     * loaded.
     */
    var monthlyCreditsAmount: Int by settableLazy { monthlyCredits() }

    /**
     * State required by SubscriptionIab. The lateinit members throw if read before they are
     * assigned.
     */
    override lateinit var wrapper: StripePayment.PaymentSheetWrapper
    override var billingConnection: BillingConnection? = null
    override var isProcessingPurchase = false
    override var pendingResult: Any? = null
    override var pendingPurchase: Purchase? = null
    override var completedPurchase: Purchase? = null
    override var pendingSkus: List<String>? = null
    override var isSubscribing = false
    override var isRestoring = false
    override var purchases: List<Purchase>? = null
    override var lastOrderId: String? = null
    override var retryCallback: (() -> Unit)? = null
    override lateinit var cancelledOrderIds: Set<String>
    override lateinit var accountHoldOrderIds: Set<String>
    override var pageCount = 0
    override var pageIndex = 0

    /**
     * Product line requested through the PRODUCT_LINE intent extra; null means none was requested.
     */
    private var productLine: String? = null
    /**
     * Chosen in onSkuDetailsLoaded and null until then; it feeds the Google prices, the discount
     * and the subscribe prompt.
     */
    private var selectedSku: SkuDetails? = null

    /**
     * Last state handed to applyState, kept so the next state can be diffed against it.
     */
    private var currentState: CreditPacksState? = null

    override val layoutId: Int get() = R.layout.activity_credits_upgrade

    override val allowProrationMode: Boolean get() = false
    override val showsTrialReminder: Boolean get() = false
    override val isEmbedded: Boolean get() = false
    override val requiresSignIn: Boolean get() = false
    override val offersTeamPlans: Boolean get() = false
    override val autoSelectsPlan: Boolean get() = false

    override val isBillingAvailable: Boolean get() = canUseBilling()
    override val isBusinessAccount: Boolean get() = isBusinessUser()

    override val usesCardPayment: Boolean
        get() {
            isCardPaymentUser()
            return false
        }

    override val extraPurchaseParams: Map<String, String>? get() = null
    override val defaultBillingDetails: PaymentSheet.BillingDetails? get() = null
    override val shippingDetails: AddressDetails? get() = null

    /**
     * Swaps the weekly plan for the monthly plan when weekly plans are not allowed. Only an exact
     * match with weeklyPlan is swapped; every other value, including null, is returned unchanged.
     */
    private val effectiveProductLine: String?
        get() {
            val productLine = productLine
            return if (productLine == SubscriptionProducts.weeklyPlan && !isWeeklyPlanAllowed) SubscriptionProducts.monthlyPlan else productLine
        }

    /**
     * Returns the single selected SKU whatever product is asked for.
     */
    override fun skuDetails(product: String): SkuDetails? = selectedSku

    override fun restorePurchaseState(savedInstanceState: Bundle?) {}

    override fun setInProgress(inProgress: Boolean) {}

    override fun onSubscriptionStarted() {}

    override fun onPurchaseVerified() {}

    /**
     * Ending the purchase flow is handed to finishPurchaseFlow.
     */
    override fun onPurchaseFlowEnded() {
        finishPurchaseFlow()
    }

    /**
     * Forwarded only when the current child screen implements Iab; otherwise nothing happens.
     */
    override fun refreshChildPurchases() {
        (currentFragment as? Iab)?.refreshPurchases()
    }

    override fun onPaymentMethodSelected(paymentMethod: PaymentMethod) {
        bindState(paymentMethod)
    }

    @SuppressLint("SetTextI18n")
    override fun setUpViews() {
        super<SubscriptionIab>.setUpViews()
    }

    /**
     * Renders the disclaimer, price, due-date rows and trial label for one payment method and
     * state. It is called on each pack change and after payment-method selection.
     */
    private fun bindState(paymentMethod: PaymentMethod = this.paymentMethod, state: CreditPacksState = viewModel.state.value) {
        // With no pack selected the subscription disclaimer includes the renewal note; with a pack
        // only the any-device text and a terms link are shown.
        disclaimerView.text = if (state.selectedPack == null)
            formatString(R.string.renews_automatically_cancel_any_time_use_on_any_device_s_terms_of_service, SupportContact.termsOfServiceUrl()).fromHtml()
        else
            ("${string(R.string.use_on_any_device)} <a href='${SupportContact.termsOfServiceUrl()}'>${string(R.string.terms_of_service)}</a>").fromHtml()

        // Tapping a link hides progress and opens it in WebContainerActivity under the "text"
        // extra.
        SelectableLinkMovementMethod.applyTo(this, disclaimerView) {
            hideProgress()
            startActivity(intentFor<WebContainerActivity>("text" to it))
        }

        // refreshSubscriptionViews hides the explore button for subscribers, so every price row
        // below stays hidden for a subscribed user.
        val isAddOn = exploreButton.isVisible
        // Subscription mode means no pack is selected. It may be turned off below when there is no
        // final due row to show.
        var isSubscription = state.selectedPack == null
        // Period tokens are matched against product ids; monthly is the default.
        var period = ".monthly."
        val price: String?
        val introPrice: String?
        val trialDays: Int?
        val introPeriods: Int

        when (paymentMethod) {
            // The period comes from the selected SKU id; ids without a weekly or yearly token keep
            // the monthly default.
            PaymentMethod.GOOGLE -> {
                selectedSku?.sku?.let { productId ->
                    when {
                        productId.contains(".weekly.") -> ".weekly."
                        productId.contains(".yearly.") -> ".yearly."
                        else -> null
                    }
                }?.let { period = it }

                // This is 0 when there is no SKU or it has no intro periods.
                introPeriods = selectedSku?.introductoryPricePeriods() ?: 0
                // An intro price counts only when both its amount and its period count are
                // positive.
                introPrice = selectedSku?.takeIf { it.introductoryPriceAmountMicros > 0 && introPeriods > 0 }?.introductoryPrice
                price = selectedSku?.price
                // The takeIf applies only to the fallback from the when. A non-null SKU trial
                // value is used as it is, while a fallback of 0 days becomes null.
                trialDays = selectedSku?.freeTrialDays() ?: when (period) {
                    ".weekly." -> weeklyTrialDays(false)
                    ".yearly." -> yearlyTrialDays(false)
                    else -> monthlyTrialDays(false)
                }.takeIf { it > 0 }
            }

            // Card payment follows the requested product line. Weekly is used only when allowed;
            // with no product line, the remote flag offer_ai_annual_plan selects yearly.
            PaymentMethod.CARD -> {
                val productId = effectiveProductLine

                if (productId != null) {
                    if (productId.contains(".weekly.") && isWeeklyPlanAllowed) period = ".weekly."
                    else if (productId.contains(".yearly.")) period = ".yearly."
                } else if (Firebase.remoteConfig.getBoolean("offer_ai_annual_plan"))
                    period = ".yearly."

                // The cached "pro" price is looked up under week, year or month and converted with
                // priceInCurrency. 12.95 is used when no price is found, and card payment never
                // shows a trial or intro price.
                val prices = Cache.subscriptionPrices["pro"]
                val value = priceInCurrency(
                    prices?.get(
                        when (period) {
                            ".weekly." -> "week"
                            ".yearly." -> "year"
                            else -> "month"
                        }
                    )
                ) ?: 12.95

                price = currencyFormat(currencyCode).format(value)
                introPrice = null
                trialDays = null
                introPeriods = 0
            }
        }

        // Multi-period intro text. For example, 3 monthly intro periods use the
        // per-month-for-3-months plural with the intro price; one period or no intro price gives
        // null.
        val introPriceText by lazy {
            if (introPrice != null && introPeriods > 1) pluralString(
                when (period) {
                    ".weekly." -> R.plurals.p_s2_per_week_for_d1_weeks
                    ".yearly." -> R.plurals.p_s2_per_year_for_d1_years
                    else -> R.plurals.p_s2_per_month_for_d1_months
                },
                introPeriods, introPrice
            ) else null
        }
        // One-period wording ("for the first month" style) when there is no multi-period text, and
        // empty text when there is no intro price.
        val firstPeriodText by lazy {
            if (introPrice != null) introPriceText ?: formatString(
                when (period) {
                    ".weekly." -> R.string.s_for_the_first_week
                    ".yearly." -> R.string.s_for_the_first_year
                    else -> R.string.s_for_the_first_month
                },
                introPrice
            ) else ""
        }

        // Base recurring price for the period; null when no price is known.
        var priceText = price?.let {
            formatString(
                when (period) {
                    ".weekly." -> R.string.s_per_week
                    ".yearly." -> R.string.s_per_year
                    else -> R.string.s_per_month
                },
                it
            )
        }

        // Rewritten only when a trial or intro exists. Trial only: "then <price>". Intro only: the
        // first-period text. Both with a pack: "then <first-period text>". Both in subscription
        // mode: just the trimmed "then" word.
        if (priceText != null && (trialDays != null || introPrice != null)) {
            priceText = when {
                introPrice == null -> formatString(R.string.syntax_then_s, priceText)
                trialDays == null -> firstPeriodText
                !isSubscription -> formatString(R.string.syntax_then_s, firstPeriodText)
                else -> formatString(R.string.syntax_then_s, "").trim()
            }
        }

        priceView.text = priceText
        // Shown only to non-subscribers, and only when the text is not empty.
        priceView.isVisible = isAddOn && priceView.textValue().isNotEmpty()

        // The row is the label's parent. Its texts are filled whenever an intro price exists, but
        // it is visible only with a trial in subscription mode.
        val dueAfterTrialRow = dueAfterTrialView.parent as View
        dueAfterTrialRow.isVisible = if (isAddOn && introPrice != null) {
            dueAfterTrialView.text = if (trialDays != null)
                formatString(R.string.due_s, SubscriptionIab.dateAfterDays(trialDays))
            else
                string(R.string.total_due_today)
            priceAfterTrialView.text = introPriceText ?: introPrice
            trialDays != null && isSubscription
        } else {
            false
        }

        // The condition groups as (no trial and no intro) or no price. In that case the row hides
        // and subscription mode is turned off.
        val dueFinalRow = dueFinalView.parent as View
        dueFinalRow.isVisible = if (isAddOn) {
            if (trialDays == null && introPrice == null || price == null) {
                isSubscription = false
            } else {
                val days = trialDays ?: 0
                // Date when the full price starts. With no intro it is after the trial days;
                // weekly intro adds 7 days per period, so 2 periods plus a 3-day trial gives 17
                // days; yearly and monthly add whole periods plus the trial days.
                dueFinalView.text = formatString(
                    R.string.due_s,
                    if (introPrice == null) SubscriptionIab.dateAfterDays(days)
                    else when (period) {
                        ".weekly." -> SubscriptionIab.dateAfterDays(introPeriods * 7 + days)
                        ".yearly." -> SubscriptionIab.dateAfterYears(introPeriods, days)
                        else -> SubscriptionIab.dateAfterMonths(introPeriods, days)
                    }
                )
                priceFinalView.text = price
            }
            isSubscription
        } else {
            false
        }

        // The label is set even when hidden, and shown only to non-subscribers who have a trial.
        tryForFreeView.text = trialDays?.let { pluralString(R.plurals.p_day_free_trial_capitalized, it) }
        tryForFreeView.isVisible = isAddOn && trialDays != null

        // Run last so the discount follows the SKU used above.
        updateComparisonPrice(state.comparisonProduct)
    }

    /**
     * Credit purchases are those with any SKU starting "credits.". The whole list goes to an Iab
     * child screen when any credit purchase exists, and to the subscription handler when there are
     * none or when other purchases are mixed in. For example, a list of two with one credit
     * purchase reaches both.
     */
    private fun onPurchasesUpdatedInternal(response: BillingResult, purchases: List<Purchase>?) {
        val creditPurchases = purchases?.filter { purchase ->
            purchase.skus.any { it.startsWith("credits.") }
        }

        if (!creditPurchases.isNullOrEmpty())
            (currentFragment as? Iab)?.onPurchasesUpdated(response, purchases)

        if (creditPurchases.isNullOrEmpty() || (purchases?.size ?: 0) > creditPurchases.size)
            super<SubscriptionIab>.onPurchasesUpdated(response, purchases)
    }

    /**
     * Only the selected pack and the comparison product are compared; other changes are stored
     * without redrawing.
     */
    private fun applyState(state: CreditPacksState) {
        if (state.selectedPack != currentState?.selectedPack) {
            if (state.selectedPack != null) {
                // Shows "buy for <price>" when the pack price is known and "loading" otherwise.
                orderButton.text = state.selectedPackPrice?.let { formatString(R.string.buy_for_s, it) } ?: string(R.string.loading)
            } else {
                orderButton.setTextResource(R.string.start_subscription)
            }

            // The upgrade button is selected and raised by 8dp only in subscription mode.
            upgradeButton.run {
                isSelected = state.selectedPack == null
                animate().translationZ(if (isSelected) dp(8.0f) else 0.0f)
            }

            bindState(state = state)
        } else if (state.comparisonProduct != currentState?.comparisonProduct) {
            updateComparisonPrice(state.comparisonProduct)
        }

        // Stored after rendering so the next state is diffed against what is now on screen.
        currentState = state
    }

    /**
     * Sets the discount label from the comparison product and the selected subscription; it does
     * nothing if either is missing.
     */
    private fun updateComparisonPrice(comparisonProduct: SkuDetails?) {
        if (comparisonProduct == null) return

        val creditPrice = comparisonProduct.priceAmountMicros.toDouble()
        val trialPrice = comparisonProduct.description
        // The comparison product's description is parsed as a whole number; Integer.parseInt
        // throws NumberFormatException for any other text.
        val pricePerTrialDays = Integer.parseInt(trialPrice)

        // The monthly due amount is in micros: the intro amount while an intro applies, otherwise
        // the regular price.
        selectedSku?.let { details ->
            var monthlyDue = (if (details.introductoryPriceAmountMicros > 0 && (details.introductoryPricePeriods() ?: 0) > 0)
                details.introductoryPriceAmountMicros else details.priceAmountMicros).toDouble()
            val price = monthlyCreditsAmount

            // bring weekly and yearly prices to a monthly amount
            if (details.sku.contains(".weekly.")) monthlyDue = monthlyDue * 30.5 / 7.0
            else if (details.sku.contains(".yearly.")) monthlyDue /= 12.0

            // Takes the monthly credit count, the parsed number, the monthly due amount and the
            // comparison price.
            val discount = Iab.discountPercent(price, pricePerTrialDays, monthlyDue, creditPrice)
            discountView.text = formatString(R.string.d_percent_off, discount)
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        onPurchasesUpdatedInternal(result, purchases)
    }

    /**
     * Picks the subscription SKU from the loaded details. Any product id with a weekly token is
     * moved to the monthly plan when weekly is not allowed, which goes further than
     * effectiveProductLine's exact match.
     */
    override fun onSkuDetailsLoaded(details: List<SkuDetails>) {
        var productId = effectiveProductLine
        if (productId != null && productId.contains(".weekly.") && !isWeeklyPlanAllowed)
            productId = SubscriptionProducts.monthlyPlan

        // Candidates are the requested plan followed by its period's fallback. With no product
        // line, remote config chooses yearly or monthly. Every id goes through resolveSku before
        // matching.
        val skuIds =
            when {
                productId == null ->
                    if (Firebase.remoteConfig.getBoolean("offer_ai_annual_plan")) skuCandidates(
                        SubscriptionProducts.yearlyPlan,
                        listOf(SubscriptionProducts.yearlyFallbackPlan)
                    )
                    else
                        skuCandidates(SubscriptionProducts.monthlyPlan, listOf(SubscriptionProducts.monthlyFallbackPlan))

                productId.contains(".weekly.") -> skuCandidates(productId, listOf(SubscriptionProducts.weeklyFallbackPlan))
                productId.contains(".yearly.") -> skuCandidates(productId, listOf(SubscriptionProducts.yearlyFallbackPlan))
                else -> skuCandidates(productId, listOf(SubscriptionProducts.monthlyFallbackPlan))
            }
                .map { resolveSku(it) }

        // The first loaded detail in candidate order wins, so the fallback is used only when the
        // primary is missing. The result is null if nothing matches.
        selectedSku = details.asSequence()
            .filter { it.sku in skuIds }
            .sortedBy { skuIds.indexOf(it.sku) }
            .firstOrNull()

        bindSkus()
    }

    /**
     * After config loads, the credit count is recomputed before the subscription views and
     * discount are redrawn with it.
     */
    override fun updateViews(afterConfigLoad: Boolean) {
        super<SubscriptionIab>.updateViews(afterConfigLoad)
        // Sharing is offered only when referrals earn credits.
        shareButton.isVisible = referralCredits() > 0
        if (afterConfigLoad) {
            monthlyCreditsAmount = monthlyCredits()
            refreshSubscriptionViews()
            updateComparisonPrice(viewModel.state.value.comparisonProduct)
        }
    }

    private fun setPriceOnClickListeners() {
        // Opens the referral dialog with the current reason.
        shareButton.setOnClickListener {
            val referralDialog = DialogScreen.REFERRAL.create()
            referralDialog.withArguments("argReason" to reasonText)
            showDialogScreen(referralDialog)
        }

        exploreButton.setOnClickListener {
            shareText("Get credits for $reasonText")
        }

        // Sets the upgrade button's initial selection and elevation the same way applyState does.
        upgradeButton.run {
            isSelected = viewModel.state.value.selectedPack == null
            animate().translationZ(if (isSelected) dp(8.0f) else 0.0f)
        }

        refreshSubscriptionViews()

        // Subscribers get no action. Otherwise, the first tap from pack mode deselects the pack,
        // and a tap in subscription mode starts the buy.
        upgradeButton.setOnClickListener {
            if (!isSubscribed()) {
                if (viewModel.state.value.selectedPack == null) {
                    viewModel.buy()
                } else {
                    viewModel.selectPack(null, null)
                }
            }
        }

        // Buys the selected pack, or the subscription when not subscribed; a subscriber with no
        // pack gets nothing.
        orderButton.setOnClickListener {
            if (viewModel.state.value.selectedPack != null || !isSubscribed())
                viewModel.buy()
        }
    }

    /**
     * Switches the header between subscribed and unsubscribed text and hides the add-on views for
     * subscribers. Without a next-credits date the rollover note is shown.
     */
    private fun refreshSubscriptionViews() {
        val subValid = isSubscribed()
        val creditsText = formatNumber(monthlyCreditsAmount)
        val nextCreditsDate = if (subValid) viewModel.nextCreditsDate() else null
        subStatusView.setTextResource(if (subValid) R.string.you_are_already_subscribed else R.string.subscribe_and_save)
        monthlyCreditView.text = formatString(R.string.s_ai_credits_per_month, creditsText)

        subDescriptionView.text = if (nextCreditsDate != null)
            formatString(R.string.next_s1_credits_arriving_on_s2, creditsText, nextCreditsDate)
        else
            string(R.string.unused_credits_rollover)

        textMoreView.isVisible = subValid
        priceView.isVisible = !subValid
        discountView.isVisible = !subValid
        exploreButton.isVisible = !subValid
    }

    private fun showSubscribePrompt() {
        // Falls back to the first resolved entry of skus when no SKU is selected; first() throws
        // when skus is empty.
        showSubscribeDialog { selectedSku?.sku ?: resolveSku(skus.first()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before either onCreate runs, so the product line is set for any setup that follows.
        productLine = intent.getStringExtra("PRODUCT_LINE")

        super<ToolbarActivity>.onCreate(savedInstanceState)
        super<SubscriptionIab>.onCreate(savedInstanceState)

        // The extra is removed so that a later pass through onCreate with this same intent does
        // not start the session again.
        if (intent.getBooleanExtra("argStartSession", false)) {
            intent.removeExtra("argStartSession")
            AppHooks.sessionStarter?.startSession(this, autoEnter = intent.getBooleanExtra("argAutoEnter", false))
        }

        // Done only on first creation, so a restored activity does not add a second child screen
        // or record the visit again.
        if (savedInstanceState == null) {
            addScreen(Screen.CREDIT_PACKS, R.id.childContainer)
            usagePrefs().setBoolean("prefsKeySeenUpgradeScreen", true)
            usagePrefs().setLong("prefsKeyTimeLastSeenUpgradeScreen", System.currentTimeMillis())
            trackScreen("upgrade credits")
        }

        // The title uses the app name from SupportContact.
        title = formatString(R.string.pick_the_s_package, SupportContact.appName())
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        setUpViews()

        findViewById<TextView>(R.id.tvDescription).text =
            formatString(R.string.get_more_done_with_s_ai_driven_tools_etc, SupportContact.appName())

        findViewById<TextView>(R.id.tvMoreCredit).text =
            formatString(R.string.get_d_ai_credits_each, creditsPerPack())

        // The click listeners read viewModel state on each tap, so they are set once here.
        setPriceOnClickListeners()

        // Before the first state arrives, the payment repository is refreshed and the subscription
        // views are drawn. Both flows are collected in lifecycleScope and end with it.
        viewModel.state
            .distinctUntilChanged { old, new -> old == new }
            .onStart {
                Dorderio.paymentRepository.refresh()
                refreshSubscriptionViews()
            }
            .onEach { applyState(it) }
            .launchIn(lifecycleScope)

        viewModel.events
            .onEach { event ->
                when (event) {
                    CreditPacksEvent.Idle -> {}
                    is CreditPacksEvent.Buy -> if (event.pack == null) showSubscribePrompt()
                }
            }
            .launchIn(lifecycleScope)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only an OK result for request 1122 from a signed-in user finishes the host activity.
        if (requestCode == 1122 && isSignedIn() && resultCode == Activity.RESULT_OK)
            hostActivity?.finish()
    }

    override fun onStart() {
        super<ToolbarActivity>.onStart()
        super<SubscriptionIab>.onStart()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<ToolbarActivity>.onSaveInstanceState(outState)
        super<SubscriptionIab>.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super<SubscriptionIab>.onDestroyView()
    }

    /**
     * Teardown runs SubscriptionIab first, then ToolbarActivity, the reverse of the onCreate
     * order.
     */
    override fun onDestroy() {
        super<SubscriptionIab>.onDestroy()
        super<ToolbarActivity>.onDestroy()
    }
}
