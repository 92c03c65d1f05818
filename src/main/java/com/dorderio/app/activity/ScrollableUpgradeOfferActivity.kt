/*
 * Shows a time-limited discounted subscription offer with a countdown, comparing a full-price
 * product against a discounted offer product and showing prices, savings and feature wording.
 * onRestoreBillingState picks the two product lines from the intent or saved state, and may take
 * ready-made SkuDetails from the intent. onSkuDetailsLoaded can replace both details and then
 * calls refreshPrices, which leads to showPrices. onViewCreated2 sets up the views, applies remote
 * wording and starts countdownTask, which ticks until the user reacts or time runs out.
 * limitedOffer is lateinit, so onRestoreBillingState must run before onCreate's eligibility check,
 * onStart, onResume or onSkuDetailsLoaded read it.
 */
package com.dorderio.app.activity

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.formatCountdown
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.ProductKeys
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.canShareSubscription
import com.dorderio.app.utilities.formatTitle
import com.dorderio.app.utilities.freeTrialDays
import com.dorderio.app.utilities.hasActiveSubscription
import com.dorderio.app.utilities.hasPartnerFlow
import com.dorderio.app.utilities.introductoryCycles
import com.dorderio.app.utilities.isAutomationEnabled
import com.dorderio.app.utilities.isBackgroundRemoverHidden
import com.dorderio.app.utilities.isSocialMediaFocused
import com.dorderio.app.utilities.toProductIds
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.applySystemWindowInsets
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.currentLocale
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.dp
import com.dorderio.core.base.dpInt
import com.dorderio.core.base.editor
import com.dorderio.core.base.format
import com.dorderio.core.base.getInt
import com.dorderio.core.base.resolveColor
import com.dorderio.core.base.plural
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putLong
import com.dorderio.core.base.resourceId
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.stringOf
import com.dorderio.core.base.toHexColor
import com.dorderio.core.util.capitalizeFirst
import com.dorderio.core.util.displayMetrics
import com.dorderio.core.util.getExtra
import com.dorderio.core.util.ignoreExceptions
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.percentSign
import com.dorderio.core.util.setHorizontalPadding
import com.dorderio.core.util.setMinLineCount
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.textString
import com.dorderio.core.util.tint
import com.dorderio.core.util.toEndOf
import com.dorderio.core.util.toHtml
import com.google.android.material.button.MaterialButton
import java.util.concurrent.TimeUnit

/**
 * Also listens for payment-method spinner selections, so that choosing an entry re-renders the
 * prices through showPrices.
 */
class ScrollableUpgradeOfferActivity : UpgradeActivity(), ProductKeys, AdapterView.OnItemSelectedListener {
    companion object {
        /**
         * The two details extras hold SkuDetails JSON strings, and onRestoreBillingState uses them
         * only when both are present; the account-hold extra is a list of product ids copied into
         * selectedProducts.
         */
        const val PRODUCT_DETAILS_EXTRA = "PRODUCT_DETAILS"
        const val FULL_PRICE_DETAILS_EXTRA = "FULL_PRICE_PRODUCT_DETAILS"
        const val PRODUCT_TYPE_EXTRA = "PRODUCT_TYPE"
        const val ACCOUNT_HOLD_IDS_EXTRA = "ACCOUNT_HOLD_PRODUCT_IDS"

        /**
         * Keys under which onSaveInstanceState stores the remaining seconds and the reacted flag
         * for onRestoreBillingState to read back.
         */
        const val COUNTER_EXTRA = "COUNTER"
        const val REACTED_EXTRA = "REACTED"
    }

    /**
     * Reference (full-price) and discounted offer products; they stay null until set from the
     * intent or by onSkuDetailsLoaded, and showPrices falls back to built-in default amounts while
     * they are null.
     */
    private var fullPriceDetails: SkuDetails? = null
    private var productDetails: SkuDetails? = null

    private lateinit var limitedOffer: LimitedOffer
    /**
     * Remaining offer time in seconds: 300 on a fresh launch, restored after recreation, and
     * decremented once per tick by countdownTask.
     */
    private var secondsLeft = 300
    /**
     * Once true, countdownTask stops rescheduling itself and never reaches the lapse path; the
     * value is saved across recreation.
     */
    private var reacted = false

    private lateinit var mainThreadHandler: Handler

    /**
     * Plan-line ids; productLine2 is the discounted line. Both default to annual, may be
     * overridden from the intent or saved state, and onSkuDetailsLoaded may replace
     * fullPriceProductLine for existing subscribers.
     */
    private var fullPriceProductLine: String = AppConfig.annualPlanId
    private var productLine2: String = AppConfig.annualDiscountPlanId

    /**
     * Substring tests on the plan-line ids. A full-price line containing neither "annual" nor
     * "monthly" is treated as weekly in showPrices and onSkuDetailsLoaded.
     */
    private val isProductLineAnnual: Boolean get() = productLine2.contains("annual")
    private val isFullPriceLineAnnual: Boolean get() = fullPriceProductLine.contains("annual")
    private val isFullPriceLineMonthly: Boolean get() = fullPriceProductLine.contains("monthly")

    /**
     * Marks the user as having reacted, so the next countdown tick returns without rescheduling or
     * lapsing the offer.
     */
    override fun onBeforeFinish() {
        reacted = true
    }

    override fun onRestoreBillingState(savedInstanceState: Bundle?) {
        // Without an OFFER extra, an annual offer for "upgradeScrollable" is used.
        limitedOffer = intent.getExtra<LimitedOffer>("OFFER") ?: LimitedOffer("upgradeScrollable", "annual", 0L)

        // On a fresh launch, records that the screen was seen and when, then takes the lines from
        // the intent or picks monthly or annual defaults by the offer period. After recreation it
        // restores the counter, the reacted flag and both lines instead.
        val (fullPriceProductLine, productLine) = if (savedInstanceState == null) {
            userPrefs.putBoolean("prefsKeySeenUpgradeScreen", true)
            userPrefs.putLong("prefsKeyTimeLastSeenUpgradeScreen", System.currentTimeMillis())

            Pair(
                intent.getStringExtra("FULL_PRICE_PRODUCT_LINE") ?: (if (limitedOffer.period == "monthly") AppConfig.monthlyPlanId else AppConfig.annualPlanId),
                intent.getStringExtra("PRODUCT_LINE") ?: (if (limitedOffer.period == "monthly") AppConfig.monthlyDiscountPlanId else AppConfig.annualDiscountPlanId)
            )
        } else {
            secondsLeft = savedInstanceState.getInt(COUNTER_EXTRA)
            reacted = savedInstanceState.getBoolean(REACTED_EXTRA)

            Pair(
                savedInstanceState.getString("FULL_PRICE_PRODUCT_LINE"),
                savedInstanceState.getString("PRODUCT_LINE")
            )
        }

        // A missing value keeps the field default. The qualified this@ is needed because the
        // destructured locals shadow the fields.
        if (fullPriceProductLine != null)
            this@ScrollableUpgradeOfferActivity.fullPriceProductLine = fullPriceProductLine
        if (productLine != null)
            this@ScrollableUpgradeOfferActivity.productLine2 = productLine

        // Bound to the main looper so that countdown ticks can update views directly.
        mainThreadHandler = Handler(Looper.getMainLooper())

        // When the caller already supplied both product JSON strings, the offer is marked shown
        // and both details are parsed up front; the !! relies on the hasExtra checks just above.
        if (intent.hasExtra(FULL_PRICE_DETAILS_EXTRA) && intent.hasExtra(PRODUCT_DETAILS_EXTRA)) {
            offerShown = true

            fullPriceDetails = SkuDetails(intent.getStringExtra(FULL_PRICE_DETAILS_EXTRA)!!)
            productDetails = SkuDetails(intent.getStringExtra(PRODUCT_DETAILS_EXTRA)!!)

            selectedProducts = intent.getExtra<List<String>>(ACCOUNT_HOLD_IDS_EXTRA)
        }
    }

    override val layoutResId: Int
        get() = R.layout.activity_scrollable_upgrade_offer

    override fun isFullScreen() = true

    override fun updateContent(afterConfigLoad: Boolean) {
        super.updateContent(afterConfigLoad)

        // Rounds the upgrade button with a 28 dp corner radius only when it is a MaterialButton.
        if (hasRoundedButtons()) {
            (upgradeButton as? MaterialButton)?.cornerRadius = dpInt(28)
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // An outstanding purchase counts as a reaction, so the timer is never started.
        if (pendingPurchase != null)
            reacted = true

        // Partner flow for the discounted annual line when the reason ends in "KW": it swaps in a
        // tinted header image and hides the top half (INVISIBLE keeps its space). It also stores a
        // flag and suppresses the countdown. This runs before super.onViewCreated2.
        if (hasPartnerFlow() && productLine2 == AppConfig.annualDiscountPlanId && reason.endsWith("KW")) {
            reacted = true
            val image = findViewById<View>(R.id.ivImage) as? ImageView

            if (image != null) {
                image.tint = resolveColor(R.color.kw_red)
                image.setImageResource(resourceId("upgrade_header_kw", "drawable"))
            }

            topHalf.visibility = View.INVISIBLE
            defaultPrefs().putBoolean("prefsKeyFromKwFlow", true)
        }

        super.onViewCreated2(savedInstanceState)

        // Renders the current remaining time at once, so the counters are filled before the first
        // tick one second later.
        val tls = secondsLeft
        val timeText = formatCountdown(TimeUnit.SECONDS.toMillis(tls.toLong()), TimeUnit.MINUTES.toMillis(1))
        counterText?.text = timeText
        floatingCounterText?.text = timeText
        applySystemWindowInsets(topHalf, true)
        priceLayout.setHorizontalPadding(dp(16).toInt())

        // Chooses the templates-feature wording. Automation wording is used only when the layout
        // lacks a dedicated automation row; if that row exists, the checks fall through to the
        // scheduler wording (social focus plus scheduler) or the default premium-templates HTML.
        run {
            if (isAutomationEnabled() && (isSocialMediaFocused() || reason.startsWith("Automate", ignoreCase = true))) {
                if (findViewById<View?>(R.id.llAutomationFeature) == null) {
                    templatesFeatureText.text = stringOf(R.string.autocreate_designs_with_automation)
                    return@run
                }
            }
            if (isSocialMediaFocused() && includesScheduler()) {
                templatesFeatureText.text = stringOf(R.string.easy_to_use_social_media_scheduler)
            } else {
                templatesFeatureText.text = stringOf(R.string.get_access_to_1000s_of_premium_templates).toHtml()
            }
        }

        // At most one of the two rows is hidden: the background-remover row when that feature is
        // hidden, otherwise the PDF row on screens of 480 dpi or less.
        if (isBackgroundRemoverHidden()) {
            backgroundRemoverFeature?.visibility = View.GONE
        } else if (displayMetrics(this).densityDpi <= 480) {
            pdfFeature?.visibility = View.GONE
        }

        // Buys the loaded offer SKU. If no details are loaded yet, it uses the first id that
        // productLine2 yields for the yearly or monthly offer product, chosen by the line's
        // period.
        fun onUpgradeClicked() {
            reacted = true

            purchase {
                productDetails?.sku ?: skuFor(
                    productLine2.toProductIds(
                        listOf(if (isProductLineAnnual) AppConfig.yearlyOfferProductId else AppConfig.monthlyOfferProductId)
                    ).first()
                )
            }
        }

        // The spinner gets its adapter and listener but stays hidden; any selection still routes
        // through onItemSelected.
        paymentMethodSpinner()?.adapter = Iab.PaymentMethodAdapter(this)
        paymentMethodSpinner()?.onItemSelectedListener = this
        paymentMethodSpinner()?.visibility = View.GONE
        upgradeButton.setOnClickListener { onUpgradeClicked() }
        // Stores the counter's original margins keyed by its hashCode, so the inset listener adds
        // insets to fixed base margins instead of stacking them on each dispatch.
        val params = floatingCounter.layoutParams as ViewGroup.MarginLayoutParams
        originalPaddings.put(floatingCounter.hashCode(), Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin))

        // Inside the listener the receiver is the counter view, so hashCode() matches the stored
        // key. Left, top and right margins get the insets added (base top 8 plus a 24 px top inset
        // gives 32); the bottom margin stays at its base value.
        floatingCounter.setOnApplyWindowInsets { windowInsets ->
            val r = originalPaddings.get(hashCode())

            (layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                windowInsets.systemWindowInsetLeft + r.left,
                windowInsets.systemWindowInsetTop + r.top,
                windowInsets.systemWindowInsetRight + r.right,
                r.bottom
            )

            requestLayout()
        }

        // After the scroll view is laid out, if it is scrolled less than half its height, the
        // floating counter slides up by that height and out of view.
        liftOnScrollView?.onLaidOut {
            val h = height

            if (scrollY < h / 2) floatingCounter.animate()?.translationY(-h.toFloat())
        }

        // Remote wording overrides: "cta", "title" and "badge" name string resources, and all of
        // this runs inside ignoreExceptions.
        Dorderio.pushData?.optJSONObject("pricing")?.optJSONObject("offer_wording")?.let { wording ->
            ignoreExceptions {
                wording.optStringOrNull("cta")?.let {
                    upgradeButton.setTextRes(resourceId(it, "string"))
                }

                // The title is only replaced when there is no free trial, because showPrices
                // writes a free-trial headline in that case.
                if (productDetails?.freeTrialDays == null) {
                    wording.optStringOrNull("title")?.let {
                        when {
                            // A name containing "_s_", starting with "s_" or ending with "_s" is
                            // treated as a format string and filled with the app name, with all
                            // caps off; for example "s_title" is formatted, while "title" is set
                            // as is.
                            it.contains("_s_") || it.startsWith("s_") || it.endsWith("_s") -> {
                                offerHeadline.isAllCaps = false
                                offerHeadline.text = resourceId(it, "string").format(AppInfo.appName())
                            }
                            else ->
                                offerHeadline.setTextRes(resourceId(it, "string"))
                        }
                    }
                }

                // Formatted badges use the same naming rule and are also moved from centred to the
                // end of the headline.
                wording.optStringOrNull("badge")?.let {
                    when {
                        it.contains("_s_") || it.startsWith("s_") || it.endsWith("_s") -> {
                            (offerBadge.layoutParams as? RelativeLayout.LayoutParams)?.let { badgeParams ->
                                badgeParams.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                                badgeParams.toEndOf(R.id.tvOfferHeadline)
                            }
                            offerBadge.isAllCaps = false
                            offerBadge.text = resourceId(it, "string").format(AppInfo.appName())
                        }
                        else ->
                            offerBadge.setTextRes(resourceId(it, "string"))
                    }
                }
            }
        }

        // The first tick comes one second after setup, and only if nothing has marked a reaction.
        if (!reacted)
            mainThreadHandler.postDelayed(countdownTask, 1000)
    }

    // Counts the offer timer down once per second
    private val countdownTask = object : Runnable {
        override fun run() {
            // Pre-decrements before rendering, so a start value of 300 shows 299 on the first
            // tick. The text is updated even on a tick that then stops.
            val tls = --secondsLeft
            val timeText = formatCountdown(TimeUnit.SECONDS.toMillis(tls.toLong()), TimeUnit.MINUTES.toMillis(1))
            counterText?.text = timeText
            floatingCounterText?.text = timeText

            if (isDestroyed || reacted)
                return

            // Reschedules while time remains. At zero or below, and when no confirmation is
            // pending, it logs the lapse and, if remote pricing sets "lapse_offers", presses the
            // skip button.
            if (tls > 0) {
                mainThreadHandler.postDelayed(this, 1000)
            } else if (!awaitingConfirmation) {
                Analytics.logEvent("Timed scrollable upgrade offer lapsed", mapOf("reason" to reason))
                if (Dorderio.pushData?.optJSONObject("pricing")?.optBoolean("lapse_offers") == true)
                    skipButton?.callOnClick()
            }
        }
    }

    /**
     * Views are looked up lazily on first use with no synchronisation; the nullable ones may be
     * missing from some layouts.
     */
    val floatingCounter: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.clFloatingCounter) }

    val floatingCounterText: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvFloatingCounter) }

    private val counterText: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvCounter) }

    private val upgradeButton: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.bUpgrade) }

    private val templatesFeatureText: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvTemplatesFeature) }

    private val backgroundRemoverFeature: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llBackgroundRemoverFeature) }

    private val pdfFeature: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llPdfFeature) }

    private val topHalf: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llTopHalf) }

    private val offerHeadline: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvOfferHeadline) }

    private val offerBadge: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvOfferBadge) }

    private val priceFullText: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPriceFull) }

    /**
     * The row holding both price texts; it gets horizontal padding in onViewCreated2 and is made
     * visible in showPrices.
     */
    private val priceLayout: View get() = priceFullText.parent as View

    private val priceDiscountedText: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPriceDiscounted) }

    private val underline: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.ivUnderline) }

    private val saveText: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvSave) }

    private val upgradeTitle: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvUpgradeTitle) }

    fun hasSystemInsets() = false

    private val arrow: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.ivArrow) }

    /**
     * Existing subscribers always count as registering; everyone else gets the inherited value.
     */
    override val isRegistering: Boolean
        get() = if (hasActiveSubscription()) {
            super.isRegistering
            true
        } else super.isRegistering

    fun clearPurchases() = false

    /**
     * Every finish, whatever the path, records the skip and its time and increments the repeat
     * counter that onCreate appends to the reason: after two finishes the reason becomes "<reason>
     * 2".
     */
    override fun finish() {
        userPrefs.editor().putBoolean("prefsKeySkippedUpgradeOffer", true).putLong("prefsKeyLastSkippedLimitedOffer", System.currentTimeMillis()).putInt("prefsKeyLimitedOfferRepeat", userPrefs.getInt("prefsKeyLimitedOfferRepeat") + 1).apply()
        super.finish()
    }

    fun canShowDiscountOffer() = false

    @SuppressLint("SetTextI18n")
    override fun showPrices(paymentMethod: PaymentMethod) {
        val isFullPriceAnnual = isFullPriceLineAnnual
        val isFullPriceMonthly = isFullPriceLineMonthly
        val isProductAnnual = isProductLineAnnual
        val isSubscribed = hasActiveSubscription()

        when (paymentMethod) {
            // Card payment has no branch here and throws through error().
            PaymentMethod.CARD -> error("Card payment supported for discount offer")
            PaymentMethod.GOOGLE -> {
                // Play Billing amounts are in micros, one million per currency unit, so 29990000
                // becomes 29.99.
                val microToValueConst = 1000000.0
                // Defaults are used while details are missing. Despite its name, fullMonthlyPrice
                // holds the full product's price for its own period until the branches below bring
                // it to the same period as monthlyPrice.
                var fullMonthlyPrice = if (isFullPriceAnnual) 89.95 else if (isFullPriceMonthly) 12.95 else 4.95 // The values displayed are the defaults
                var monthlyPrice = if (isProductAnnual) 44.95 else 6.45

                val introductoryPeriod = productDetails?.introductoryCycles ?: 0

                fullPriceDetails?.priceAmountMicros?.let { microAmount -> fullMonthlyPrice = microAmount / microToValueConst }

                // The discounted amount uses the introductory price only when both the
                // introductory micros and the cycle count are positive; otherwise it uses the
                // regular price.
                productDetails?.let {
                    monthlyPrice = if (it.introductoryPriceAmountMicros > 0 && introductoryPeriod > 0)
                        it.introductoryPriceAmountMicros / microToValueConst
                    else it.priceAmountMicros / microToValueConst
                }

                // Picks the matching formatted price string with the same introductory rule as the
                // amount above.
                fun getTrialText(productDetails: SkuDetails?) =
                    if ((productDetails?.introductoryPriceAmountMicros ?: 0L) > 0L && introductoryPeriod > 0)
                        productDetails?.introductoryPrice
                    else productDetails?.price

                // Capitalises the first letter only when there is no trial, since a trial adds a
                // prefix line in front of the text.
                fun String.formatPriceOrDefault(freeTrialDays: Int?) = if (freeTrialDays == null) capitalizeFirst() else this

                val fullText = fullPriceDetails?.price
                val trialText = getTrialText(productDetails)

                // Periods are taken again from the ".yearly." and ".monthly." SKU markers when
                // details exist, falling back to the line-based flags. These locals shadow the
                // outer ones, and a full price treated as annual is never monthly.
                val isFullPriceAnnual = fullPriceDetails?.sku?.contains(".yearly.") ?: isFullPriceAnnual
                val isFullPriceMonthly = !isFullPriceAnnual && (fullPriceDetails?.sku?.contains(".monthly.") ?: isFullPriceMonthly)
                val isProductYearly = productDetails?.sku?.contains(".yearly.") ?: isProductAnnual

                val freeTrialPeriodInDays = productDetails?.freeTrialDays

                // Brings the full price to the discounted product's period so that getDiscount
                // compares like with like. Example: an annual full price of 89.95 against a
                // monthly offer of 6.45 becomes 89.95 / 12 ≈ 7.50. Weekly full prices are the
                // cases with neither annual nor monthly, so the branch order matters.
                if (fullText != null && trialText != null) {
                    when {
                        isFullPriceAnnual && !isProductYearly -> {
                            priceFullText.text = R.string.s_per_year.format(fullText)
                            priceDiscountedText.text = R.string.only_s_per_month.format(trialText).formatPriceOrDefault(freeTrialPeriodInDays)
                            fullMonthlyPrice /= 12
                        }
                        !isFullPriceAnnual && !isFullPriceMonthly && !isProductYearly -> {
                            priceFullText.text = R.string.s_per_week.format(fullText)
                            priceDiscountedText.text = R.string.only_s_per_month.format(trialText).formatPriceOrDefault(freeTrialPeriodInDays)
                            // Weekly to monthly: 52 weeks divided by 12 months, so 4.95 becomes
                            // about 21.45.
                            fullMonthlyPrice = fullMonthlyPrice * 52 / 12
                        }
                        !isFullPriceAnnual && !isFullPriceMonthly -> {
                            priceFullText.text = R.string.s_per_week.format(fullText)
                            priceDiscountedText.text = R.string.only_s_per_year.format(trialText).formatPriceOrDefault(freeTrialPeriodInDays)
                            fullMonthlyPrice *= 52
                        }
                        isFullPriceMonthly && isProductYearly -> {
                            // For non-subscribers the shown full price comes from getDiscountPrice
                            // with twelve months of the monthly full price, and the amount is then
                            // annualised by ×12.
                            priceFullText.text = R.string.s_per_month.format(
                                if (isSubscribed) fullText
                                else getDiscountPrice(fullText, 12 * fullMonthlyPrice)!!
                            )
                            priceDiscountedText.text = R.string.only_s_per_year.format(trialText).formatPriceOrDefault(freeTrialPeriodInDays)
                            fullMonthlyPrice *= 12
                        }
                        else -> {
                            priceFullText.text = (
                                    if (isFullPriceAnnual) R.string.s_per_year else R.string.s_per_month
                                    ).format(fullText)
                            priceDiscountedText.text = (
                                    if (!isProductYearly) R.string.only_s_per_month else R.string.only_s_per_year
                                    ).format(trialText).formatPriceOrDefault(freeTrialPeriodInDays)
                        }
                    }
                } else {
                    // Without both formatted prices the texts are cleared, and the full amount is
                    // set equal to the offer amount.
                    priceFullText.text = null
                    priceDiscountedText.text = null
                    fullMonthlyPrice = monthlyPrice
                }

                // With a free trial, the headline becomes the N-day trial text, and the discounted
                // price gets a first line made from the s1-then-s2 pattern with an empty second
                // part, trimmed.
                if (freeTrialPeriodInDays != null) {
                    offerHeadline.isAllCaps = false
                    offerHeadline.text = R.plurals.p_day_free_trial_capitalized.plural(freeTrialPeriodInDays)

                    priceDiscountedText.setMinLineCount(2)
                    priceDiscountedText.text =
                            R.string.syntax_s1_then_s2.format(R.plurals.p_day_free_trial.plural(freeTrialPeriodInDays), "").trim() +
                            "\n" +
                            priceDiscountedText.textString()
                }

                // The price row is shown for subscribers or trials. Otherwise a yearly offer also
                // shows its weekly equivalent in grey HTML, for example 44.95 / 52 ≈ 0.86.
                if (isSubscribed || freeTrialPeriodInDays != null) {
                    (priceFullText.parent as View).visibility = View.VISIBLE
                } else {
                    if (isProductYearly) {
                        getDiscountPrice(trialText, monthlyPrice / 52)?.let {
                            priceDiscountedText.text = (
                                "${priceDiscountedText.textString()}<font color='${colorOf(this, R.color.gray6).toHexColor()}'>${R.string.s1_s2_in_brackets.format("", R.string.s_per_week.format(it))}</font>"
                            ).toHtml()
                        }
                    }
                }

                // The discount is used as a whole percentage in the save and title texts below.
                val discount = Iab.getDiscount(monthlyPrice, fullMonthlyPrice)

                saveText?.visibility = View.VISIBLE
                arrow?.visibility = View.VISIBLE
                underline?.visibility = View.VISIBLE

                // Leading and trailing exclamation marks, including the fullwidth form, are
                // stripped from the save text. The underline is hidden when the localised title
                // has no " Off" and no percent sign.
                if (discount > 1) {
                    saveText?.text = R.string.save_d.format(discount)
                        .removePrefix("!")
                        .removeSuffix("!")
                        .removeSuffix("\uFF01") // Fullwidth exclamation point
                    upgradeTitle?.text = R.string.get_pro_plus_at_d_percent_off.format(discount).formatTitle()
                    if (upgradeTitle?.textString()?.let {
                            !it.endsWith(" Off") && !it.contains('%') && !it.contains(currentLocale().percentSign())
                        } == true)
                        underline?.visibility = View.GONE
                } else {
                    // Discounts of 1 or less get a plan pitch instead of a percentage, with no
                    // underline.
                    val subscribePlanText = (if (isProductAnnual) R.string.save_big_with_yearly else R.string.save_with_monthly_plan)

                    upgradeTitle?.setText(subscribePlanText)
                    underline?.visibility = View.GONE

                    // A negative discount or a missing price hides the save text and arrow;
                    // otherwise a same-price note is shown, forced to two bottom-centred lines on
                    // phones in portrait.
                    if (discount < 0 || (fullText == null || trialText == null)) {
                        saveText?.visibility = View.GONE
                        arrow?.visibility = View.GONE
                    } else {
                        if (!isLandscape() && !isTablet) {
                            saveText?.gravity = Gravity.CENTER or Gravity.BOTTOM
                            saveText?.setLines(2)
                            saveText?.maxLines = 2
                        }

                        saveText?.setText(R.string.change_plan_keep_same_price)
                    }
                }

                // Per-person price for shared annual plans: the offer amount is split across the
                // buyer and the invitees, so 44.95 with 4 invites gives 8.99.
                if (isProductAnnual && canShareSubscription()) {
                    val invitesPerBenefitsPeriod = SupportContact.maxFriendInvites()
                    getDiscountPrice(trialText, monthlyPrice / (invitesPerBenefitsPeriod + 1))?.let {
                        (findViewById<View>(R.id.tvInvite) as? TextView)?.text = R.plurals.p_share_your_pro_plus_benefits_with_d_friends.plural(invitesPerBenefitsPeriod) + "\n" + R.string.only_s_per_year_per_person.format(it)
                    }
                }
            }
        }
    }

    /**
     * Both helpers are the same plain membership test of the SKU id in the list.
     */
    private fun List<String>.matchesProductSku(sku: SkuDetails) = contains(sku.sku)
    private fun List<String>.matchesFullPriceSku(sku: SkuDetails) = contains(sku.sku)

    /**
     * Ids containing the offer suffix resolve to the discounted details; all others resolve to the
     * full-price details.
     */
    override fun skuDetailsFor(product: String): SkuDetails? =
        if (product.contains(AppConfig.offerSuffix)) productDetails else fullPriceDetails

    override fun onSkuDetailsLoaded(details: List<SkuDetails>) {
        // For subscribers, picks an owned purchase as the full-price reference. It skips purchases
        // holding an offer SKU of the current offer's period, prefers yearly, then monthly, then
        // any, and takes that purchase's first SKU.
        val purchasedProduct = if (hasActiveSubscription()) {
            purchases
                ?.filter { product ->
                    !product.skus.any {
                        it.contains(AppConfig.offerSuffix) && (it.contains(if (limitedOffer.period == "monthly") ".monthly." else ".yearly."))
                    }
                }
                ?.let { activeOffers ->
                    activeOffers.firstOrNull { it.skus.any { it.contains(".yearly.") } }
                        ?: activeOffers.firstOrNull { it.skus.any { it.contains(".monthly.") } }
                        ?: activeOffers.firstOrNull()
                }
                ?.skus?.firstOrNull()
        } else null

        // The reference purchase's period replaces the full-price line, with weekly, then monthly,
        // and annual as the fallback.
        if (purchasedProduct != null) {
            fullPriceProductLine = when {
                purchasedProduct.contains(".weekly.") -> AppConfig.weeklyPlanId
                purchasedProduct.contains(".monthly.") -> AppConfig.monthlyPlanId
                else -> AppConfig.annualPlanId
            }
        }

        // An owned SKU is used as it is; only the ids built from the line go through skuFor,
        // because .map binds to the right side of the elvis.
        val productIds = purchasedProduct?.let { listOf(it) } ?: fullPriceProductLine.toProductIds(
            listOf(
                when {
                    isFullPriceLineAnnual -> AppConfig.yearlyProductId
                    isFullPriceLineMonthly -> AppConfig.monthlyProductId
                    else -> ".weekly."
                }
            )
        ).map { skuFor(it) }

        val productOffers = productLine2.toProductIds(
            listOf(
                if (isProductLineAnnual) AppConfig.yearlyOfferProductId
                else AppConfig.monthlyOfferProductId
            )
        ).map { skuFor(it) }

        // From the loaded details, each slot takes the match whose SKU comes earliest in its id
        // list, or null when nothing matches.
        fullPriceDetails = details.asSequence()
            .filter { productIds.matchesFullPriceSku(it) }
            .sortedBy { productIds.indexOf(it.sku) }
            .firstOrNull()
        productDetails = details.asSequence()
            .filter { productOffers.matchesProductSku(it) }
            .sortedBy { productOffers.indexOf(it.sku) }
            .firstOrNull()

        refreshPrices()
    }

    /**
     * Reloads purchases and then prices; onBeforeFinishDefault is a direct alias for it.
     */
    private fun skipOffer() {
        refreshPurchases()
        refreshPrices()
    }

    fun onBeforeFinishDefault() {
        skipOffer()
    }

    override fun onStart() {
        super.onStart()

        // The offering-discount flag is set when entering the foreground on a redirect or while
        // the offer is eligible, and onPause clears it, so it tracks the visible screen.
        if ((intent != null && intent.getBooleanExtra("FROM_REDIRECT", false)) || limitedOffer.isEligible("upgradeScrollable"))
            userPrefs.putBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onResume() {
        super.onResume()

        if ((intent != null && intent.getBooleanExtra("FROM_REDIRECT", false)) || limitedOffer.isEligible("upgradeScrollable"))
            userPrefs.putBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onPause() {
        userPrefs.putBoolean("prefsKeyOfferingDiscount", false)
        super.onPause()
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The spinner position indexes PaymentMethod.values(), so the adapter order must match the
        // enum order.
        showPrices(PaymentMethod.values()[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit

    /**
     * Saves the four values that onRestoreBillingState reads back after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(COUNTER_EXTRA, secondsLeft)
        outState.putBoolean(REACTED_EXTRA, reacted)
        outState.putString("FULL_PRICE_PRODUCT_LINE", fullPriceProductLine)
        outState.putString("PRODUCT_LINE", productLine2)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Non-subscribers who have skipped before get the repeat count added to the reason before
        // it is logged.
        if (!hasActiveSubscription()) {
            val repeat = userPrefs.getInt("prefsKeyLimitedOfferRepeat")

            if (repeat > 0) {
                reason = "$reason $repeat"
            }
        }

        // The offer is logged once per fresh creation, not after recreation.
        if (savedInstanceState == null)
            Analytics.logOfferShown("upgrade", reason)

        // A fresh, non-redirected launch with an ineligible offer closes at once; that finish also
        // increments the repeat counter, and reacted blocks any countdown.
        if (!intent.getBooleanExtra("FROM_REDIRECT", false) && savedInstanceState == null && !limitedOffer.isEligible("upgradeScrollable")) {
            finish()
            reacted = true
            return
        }

        userPrefs.putBoolean("prefsKeyOfferingDiscount", true)
    }

    override fun onScrollChanged() {
        super.onScrollChanged()

        // Hides the floating counter when the view is scrolled above half its height and shows it
        // again past that point. The -1 and 1 - h offsets mark an animation in flight, so later
        // scroll events neither restart nor reverse it. With h = 1000, scrollY 300 sets -1 and
        // animates to -1000; scrollY 600 then sets -999 and animates to 0.
        liftOnScrollView?.run {
            val h = height

            if (scrollY < h / 2) {
                if (floatingCounter.translationY == 0f) {
                    floatingCounter.translationY = -1f
                    floatingCounter.animate().translationY(-h.toFloat())
                }
            } else {
                if (floatingCounter.translationY == -h.toFloat()) {
                    floatingCounter.translationY = 1 - h.toFloat()
                    floatingCounter.animate().translationY(0f)
                }
            }
        }
    }

    fun isCustomisable(): Boolean {
        return false
    }
}
