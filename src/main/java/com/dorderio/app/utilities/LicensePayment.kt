/*
 * Runs a license checkout screen. A host screen implements this interface and supplies the cart,
 * views and state; the default methods work out prices, credit totals and button labels, then send
 * a pay tap to one of four routes: credit licensing, a card payment sheet, a credit purchase, or a
 * business upgrade. The lifecycle methods must be called in order: onCreate builds cartProduct and
 * restores state, onCreateView wires the buttons, and onSaveInstanceState saves the same three
 * values. Server results reach handleResponse, which matches the returned assets to the requested
 * licenses and hands them to onLicensed, which broadcasts them and pays again while items remain.
 * Events from other screens arrive through onEventMainThread and keep isPaying, credits and the
 * cart in step.
 */
package com.dorderio.app.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppFlags
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.network.PaymentRepository
import com.dorderio.businesscards.R
import com.dorderio.core.base.*
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.*
import com.stripe.android.model.SetupIntent
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import kotlinx.coroutines.launch
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * An interface holds no fields, so the host must back every var below; the default methods read
 * and write the cart only through these properties.
 */
interface LicensePayment : ProductPayment {
    /**
     * Bundle keys written by onSaveInstanceState and read back by onCreate.
     */
    companion object {
        const val IS_PAYING = "IS_PAYING"
        const val UPSELL_PRICE = "UPSELL_PRICE"
        const val UPSELL_MODEL = "UPSELL_MODEL"
    }

    /**
     * Built by onCreate as count_priceCode pairs sorted by price code; for example, two licenses
     * coded "a" and one coded "b" give "2_a, 1_b".
     */
    var cartProduct: String

    /**
     * Items still to be paid for; it shrinks as licenses are granted here, by other screens, or
     * after a workspace is created.
     */
    var cartLicenses: MutableList<Licenseable>

    /**
     * The batch sent in the current request, set by process; handleResponse matches the returned
     * assets against it, and onLicensed removes it from the cart.
     */
    var licenses: List<Licenseable>

    /**
     * Collects the assets from each licensed batch while the screen stays open.
     */
    var assets: List<BrandKitElement>

    /**
     * Where licensed assets go: it picks assign_to in process and the cache target in
     * handleResponse, and addAssetButton can change it.
     */
    var context: BrandKitContext

    val payButton: TextView?

    val creditsText: TextView?

    val priceContainer: View?

    val priceText: TextView?

    val useCreditsButton: TextView?

    val addAssetButton: TextView?

    var isPaying: Boolean

    /**
     * When above zero with a non-empty upsellModel, product and paymentEndpoint switch to the
     * subscription.
     */
    var upsellPrice: Double

    var upsellModel: String

    val isSubscribed: Boolean

    /**
     * Sums requiredCredits over the cart, so items needing 1 and 2 credits give 3; it is 0 when
     * credits are disabled.
     */
    val credits: Int
        get() = if (isCreditsEnabled) cartLicenses.asSequence().map { it.requiredCredits }.sum() else 0

    /**
     * Takes the larger value rather than adding the two, so a 9.99 upsell over a 3.00 cart charges
     * 9.99.
     */
    override val amount: Double
        get() = max(upsellPrice, cartLicenses.asSequence().map { it.price }.sum())

    override val currency: String
        get() = "USD"

    /**
     * Uses the same test as paymentEndpoint, so the product name and the endpoint always switch
     * together.
     */
    override val product: String
        get() = if (upsellPrice > 0.0 && upsellModel.isNotEmpty()) upsellModel else cartProduct

    val paymentEndpoint: String
        get() = if (upsellPrice > 0.0 && upsellModel.isNotEmpty()) PaymentRepository.subscriptionEndpoint()
        else PaymentRepository.licenseEndpoint()

    /**
     * A zero amount means the cart is covered entirely by credits.
     */
    val paymentType: String
        get() = if (amount > 0.0) "cc" else "using_credits"

    override val flow: String
        get() = "Licensing"

    /**
     * No billing or shipping details are passed to the payment sheet.
     */
    override val billingDetails: PaymentSheet.BillingDetails?
        get() = null

    override val shippingDetails: AddressDetails?
        get() = null

    /**
     * No-op hooks that the host may override; refresh, onCreateView and the event handlers call
     * them.
     */
    fun refreshLicenses() {}

    fun refreshUi() {}

    /** Runs once the host's views exist, after [onCreateView]. */
    fun onViewCreated2(savedInstanceState: Bundle?) {}

    /** Starts the host screen again from its intent, which the host may update first. */
    fun restart() {
        activity?.recreate()
    }

    fun refresh() {
        updateCredits()
        refreshUi()
    }

    /**
     * A value of -1 marks unlimited credits, which hides creditsText below.
     */
    fun updateCredits() {
        val availableCredits = if (hasUnlimitedCredits()) -1 else availableCredits()
        val insufficientCredits = availableCredits < credits
        val allCreditBased = cartLicenses.all { it.requiredCredits > 0 }

        creditsText?.let { tv ->
            tv.text = getQuantityStringWithArgs(
                R.plurals.p_you_have_d_credits, availableCredits,
                tv.context.resolveColor(R.color.orange).colorToHexOpaque
            ).toHtml()

            // Shown only for a finite balance when at least one cart item costs credits.
            tv.visibility = if (availableCredits > -1 && cartLicenses.any { it.requiredCredits > 0 }) View.VISIBLE
            else View.GONE
        }

        // Business upsell items decide the label first: continue when the company already has the
        // model, start subscription when a price is set, otherwise upgrade. After that, a
        // shortfall with trial days offers a trial, and enough credits offer use credit, or buy
        // and use when some items are card-paid.
        payButton?.setText(
            when {
                cartLicenses.any { it.businessUpsell } -> when {
                    upsellModel.isNotEmpty() && currentCompany()?.hasModelAccess(upsellModel) == true -> R.string.action_continue
                    upsellPrice > 0.0 -> R.string.start_subscription
                    else -> R.string.upgrade_now
                }
                insufficientCredits && freeTrialDays() > 0 -> R.string.start_free_trial
                !insufficientCredits -> if (allCreditBased) R.string.use_credit else R.string.buy_and_use
                else -> R.string.upgrade_now
            }
        )

        // Shown only when credits are enabled and the balance falls short.
        useCreditsButton?.visibility = if (!insufficientCredits || !isCreditsEnabled) View.GONE else View.VISIBLE
    }

    fun updatePriceText() {
        // Locals snapshot the derived totals so that each branch sees the same values.
        val credits = credits
        val amount = amount

        priceText?.text = when {
            // The upsell branch always shows the container, and only the last branch hides it,
            // when nothing is owed; the other branches leave its visibility as it is.
            upsellPrice > 0.0 -> {
                priceContainer?.visibility = View.VISIBLE
                "${getStringRes(R.string.unlimited_chatgpt_and_premium_images)}\n${
                    getStringWithArgs(R.string.billed_monthly_at_s, formatPrice(amount))
                }"
            }
            // For example, amount 4.0 and credits 2 give formatPrice(4.0) followed by the plural
            // text for 2 credits.
            credits > 0 && amount > 0.0 -> "${formatPrice(amount)} + ${getQuantityStringWithArgs(R.plurals.p_credits, credits)}"
            credits > 0 -> getQuantityStringWithArgs(R.plurals.p_credits, credits)
            else -> {
                if (amount <= 0.0) priceContainer?.visibility = View.GONE
                formatPrice(amount)
            }
        }
    }

    override fun isGooglePayEnabled(): Boolean {
        // Without push configuration, Google Pay stays off.
        if (Dorderio.pushData == null) return false

        // Credit-paid items are left out, so a cart paid only with credits gives an empty list,
        // and all() then returns true.
        val providers = cartLicenses.mapNotNull { if (it.requiredCredits > 0) null else it.provider }

        // Each provider's config entry must allow it. A missing flag falls back to allowed unless
        // the store or payments are restricted, and a missing provider entry disallows it.
        return providers.all { provider ->
            Dorderio.pushData?.optJSONObject(provider.replace("sstk", "shutterstock"))
                ?.optBoolean("google_pay_enabled", !AppFlags.restrictedStore && !AppFlags.restrictedPayments) == true
        }
    }

    fun openUpgrade() {
        when {
            // Signed-out users see the upgrade text, users able to create a workspace start that
            // flow, and all others go to the web upgrade page.
            !isSignedIn() -> {
                activity?.startActivity<WebContainerActivity>("text" to WebTexts.upgradeText())
            }

            canCreateWorkspace() && !hasWorkspace() -> {
                // onActivityResult checks for request code 9201.
                activity?.startActivityForResult<AccountSetupActivity>(
                    9201,
                    "argCreateWorkspaceFlow" to true,
                    "argReason" to "Business upsell"
                )
            }

            else -> {
                activity?.dorderioWebLogin(
                    App.DORDERIO,
                    redirectUrl(RedirectTarget.UPGRADE) + "?reason=Business_upsell&flow=business",
                    false,
                    "business upsell"
                )
            }
        }
    }

    /**
     * A success leaves isPaying true, so onLicensed can chain the next pay() for the rest of the
     * cart.
     */
    override fun onPaymentComplete(success: Boolean) {
        if (!success) {
            setPayingState(false)
        }
    }

    fun startCreditPayment(includeBusinessUpsell: Boolean) {
        // With the upsell included, the batch takes credit items and business items; without it,
        // only credit items that are not business upsells.
        val creditLicenses = cartLicenses.filter {
            if (includeBusinessUpsell) it.requiredCredits > 0 || it.businessUpsell
            else it.requiredCredits > 0 && !it.businessUpsell
        }

        setPayingState()

        activity?.lifecycleScope?.launch {
            // A null intent means no card charge; process sends the batch for credit licensing.
            process(null, licenses = creditLicenses)
        }
    }

    /**
     * The state is broadcast rather than only set, so every listener, this one included through
     * onEventMainThread, toggles its progress view.
     */
    private fun setPayingState(paying: Boolean = true) {
        isPaying = paying
        Event("cmdNotifyPaymentProgress", null, 0, null, null, null, null, null, null, paying).send()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Once a workspace is created and the user is still not a business user, the cart is
        // emptied and a removal with an empty license ID is sent.
        if (requestCode == 9201 && resultCode == Activity.RESULT_OK && !isBusinessUser()) {
            cartLicenses.clear()
            onRemoveFromCart("")
        }
    }

    fun onCreate(savedInstanceState: Bundle?) {
        // The batch and the asset list are reset on each creation, and cartProduct is rebuilt from
        // the cart.
        licenses = emptyList()
        assets = emptyList()

        val countByPriceCode = LinkedHashMap<String, Int>()

        for (license in cartLicenses) {
            // Licenses with no price code are counted under the empty key.
            val priceCode = license.priceCodeOrCredits.orEmpty()
            countByPriceCode[priceCode] = countByPriceCode[priceCode]?.let { it + 1 } ?: 1
        }

        cartProduct = countByPriceCode.entries.asSequence()
            .sortedBy { it.key }
            .joinToString { (priceCode, count) -> "${count}_$priceCode" }

        if (savedInstanceState == null) {
            // Logged only on first creation. At this point product depends on whatever upsell
            // values the host has set so far.
            Analytics.logEvent("License payment", mapOf("product" to product))

            if (cartLicenses.any { it.requiredCredits > 0 }) {
                // Only carts with credit items need the balance refreshed.
                activity.fetchCredits {}
            }
        } else {
            isPaying = savedInstanceState.getBoolean(IS_PAYING)
            upsellPrice = savedInstanceState.getDouble(UPSELL_PRICE)
            // Keeps the current model when the key is absent.
            upsellModel = savedInstanceState.getString(UPSELL_MODEL) ?: upsellModel
        }

        // Calls the parameterless onCreate overload after the state is ready.
        onCreate()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun onCreateView(savedInstanceState: Bundle?) {
        // Brings the progress view back when the screen is recreated in the middle of a payment.
        if (isPaying) {
            mainProgress?.setVisibilityAnimated(View.VISIBLE)
        }

        refreshUi()

        // The destination picker, and the parent row holding it, are shown only to company members
        // with the assets_manage permission.
        if (isCompanyMember() && hasPermission("assets_manage")) {
            addAssetButton?.text = getStringWithArgs(
                R.string.add_to_s,
                getStringRes(if (context.isCompany) R.string.workspace_assets else R.string.my_assets)
            )

            addAssetButton?.setOnClickListener {
                // The picker lists the workspace option first; the chosen context replaces
                // context, and the label is rewritten to match.
                activity?.selectBrandKitContext(true, context) { selected ->
                    context = selected

                    addAssetButton?.text = getStringWithArgs(
                        R.string.add_to_s,
                        getStringRes(if (selected.isCompany) R.string.workspace_assets else R.string.my_assets)
                    )
                }
            }

            (addAssetButton?.parent as? View)?.visibility = View.VISIBLE
        }

        payButton?.setOnClickListener {
            // Taps are ignored until isSubscribed is true.
            if (!isSubscribed) return@setOnClickListener

            // These items decide whether the balance must be loaded before paying.
            val creditBasedLicenses = cartLicenses.filter { it.requiredCredits > 0 }

            // A failed load goes through onPaymentComplete(false), so the paying state is cleared
            // before the toast.
            fun onCreditsLoaded(failed: Boolean = false) {
                if (failed) {
                    onPaymentComplete(false)
                    activity.showErrorToast()
                } else {
                    pay(creditBasedLicenses)
                }
            }

            if (creditBasedLicenses.isNotEmpty()) {
                setPayingState()
                onPaymentStarted()

                // With credits disabled, pay runs at once; otherwise the balance is fetched first
                // so that pay checks fresh numbers, and a null result counts as failure.
                if (!isCreditsEnabled) {
                    pay(creditBasedLicenses)
                } else {
                    mainProgress?.setVisibilityAnimated(View.VISIBLE)

                    activity?.fetchCredits { loadedCredits ->
                        onCreditsLoaded(loadedCredits == null)
                    }
                }
            } else {
                // For a card-only cart this is an empty list, so no credits are required and pay
                // goes on to the payment sheet.
                pay(creditBasedLicenses)
            }
        }

        useCreditsButton?.setOnClickListener {
            // The purchase label uses the first credit item's content type and falls back to
            // image.
            val type = cartLicenses.firstOrNull { it.requiredCredits > 0 }?.contentType?.lowercase() ?: "image"
            activity.buyCredits("Use paid $type", credits)
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(IS_PAYING, isPaying)
        outState.putDouble(UPSELL_PRICE, upsellPrice)
        outState.putString(UPSELL_MODEL, upsellModel)
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyPaymentProgress" -> {
                // A null flag counts as not paying.
                isPaying = event.flag == true
                mainProgress?.setVisibilityAnimated(if (!isPaying) View.GONE else View.VISIBLE)
            }

            "cmdNotifyCreditChanged" -> updateCredits()

            "cmdNotifyProUnlocked" -> if (isProUnlocked()) {
                // After an unlock, paying resumes with credits; business users also include upsell
                // items.
                startCreditPayment(isBusinessUser())
            }

            "cmdOnLicensed" -> if (event.number != hashCode()) {
                // Events sent by this same instance are skipped by comparing the hashCode that
                // onLicensed sends. Another screen's licensed IDs are removed with fromOnLicensed
                // true, so no cmdRemoveFromCart is sent back.
                @Suppress("UNCHECKED_CAST")
                for (licenseId in (event.extra as Map<String, Set<BrandKitElement>>).keys) {
                    onRemoveFromCart(licenseId, true)
                }
            }

            "cmdNotifyOwnedLicensesChanged" -> {
                // Cart items that are now owned are dropped. Nothing else happens unless removeAll
                // actually removed an item.
                val ownedLicenses = Cache.ownedLicenses
                val newlyOwnedLicenses = cartLicenses.filter { ownedLicenses.containsKey(it.licenseId) }

                if (cartLicenses.removeAll(newlyOwnedLicenses)) {
                    refreshLicenses()

                    @Suppress("UNCHECKED_CAST")
                    (this as? Recycler<Licenseable>)?.removeAll { ownedLicenses.containsKey(it.licenseId) }

                    for (license in newlyOwnedLicenses) {
                        onRemoveFromCart(license.licenseId)
                    }

                    // The newly owned items become the batch, so onLicensed broadcasts them; the
                    // screen closes when the cart is empty.
                    licenses = newlyOwnedLicenses
                    onLicensed(
                        ownedLicenses,
                        ownedLicenses.flatMap { it.value },
                        defaultParams(),
                        cartLicenses.isEmpty()
                    )

                    updateCredits()
                    refreshUi()
                }
            }
        }
    }

    /**
     * The default close removes the batch from the cart and is true only if that empties it. When
     * it closes, nothing after the broadcast runs; otherwise the list is refreshed, the new assets
     * are added, and pay runs again while a payment is still in progress.
     */
    fun onLicensed(
        assetsByLicenseId: Map<String, Collection<BrandKitElement>>,
        assets: List<BrandKitElement>,
        joParams: JSONObject,
        close: Boolean = cartLicenses.removeAll(licenses) && cartLicenses.isEmpty()
    ) {
        Event("cmdOnLicensed", null, hashCode(), null, licenses, assetsByLicenseId).send()

        if (!close) {
            refreshLicenses()
            this.assets = this.assets + assets

            if (isPaying) {
                pay()
            }
        }
    }

    /**
     * The event carries the activity's hash. It is skipped for removals caused by another screen's
     * licensing, so no echo is sent.
     */
    fun onRemoveFromCart(licenseId: String, fromOnLicensed: Boolean = false) {
        refreshLicenses()

        if (!fromOnLicensed) {
            Event("cmdRemoveFromCart", licenseId, activity?.hashCode() ?: 0).send()
        }
    }

    override fun handleResponse(joResponse: JSONObject?, joParams: JSONObject): Boolean {
        // A response without an info array leaves assets null, which differs from an empty list:
        // every requested license then counts as missing.
        val assets: List<BrandKitElement>? = joResponse?.optJSONArray("info")?.let { array ->
            ArrayList<BrandKitElement>().also { list ->
                array.mapObjectsNotNullTo(list) { joAsset ->
                    val type = BrandKitAssetType.fromValue(joAsset.getString("type"))
                    // Asset types that are not recognized, or assets that fail to parse, are
                    // dropped.
                    val asset = type?.fromJson(joAsset, true)

                    if (asset != null) {
                        // The asset takes its versions from the requested license with the same
                        // ID.
                        asset.versions = licenses.firstOrNull { it.licenseId == asset.getLicenceId() }?.versions
                    }

                    asset
                }
            }
        }

        if (assets != null) {
            assets.forEach { it.addToCache(context) }
        }

        // With no asset list, every license in the batch counts as missing; otherwise only those
        // with no matching asset, and each is logged together with the full returned list.
        var missingLicenses = licenses

        if (assets != null) {
            missingLicenses = licenses.filter { license ->
                val licenseId = license.licenseId
                val missing = assets.none { it.getLicenceId() == licenseId }

                if (missing) {
                    val joAssets = JSONArray()

                    for (asset in assets) {
                        joAssets.put(
                            asset.toJson().put("licence", asset.licence)
                                .put("client_code_checking_license_id", asset.getLicenceId())
                        )
                    }

                    CrashReporter.logMessage("Missing license with ID $licenseId from returned assets $joAssets")
                }

                missing
            }
        }

        // Assets that were returned without being asked for
        val redundantAssets = assets?.filter { asset ->
            val licenseId = asset.getLicenceId()
            // An asset counts as redundant when it has no license ID or matches no requested
            // license.
            licenseId == null || licenses.none { it.licenseId == licenseId }
        } ?: emptyList()

        // There are three outcomes: a subscription-only request (process empties licenses for it),
        // a full match, and otherwise an error dialog that leaves the cart unchanged.
        when {
            upsellPrice > 0.0 && upsellModel.isNotEmpty() && licenses.isEmpty() -> {
                mainProgress?.setVisibilityAnimated(View.VISIBLE)

                val upsellModels = cartLicenses.asSequence()
                    .filter { it.businessUpsell }
                    .mapNotNull { it.model }
                    .toSet()

                // Cached media that used one of the upsell models is switched to the subscription
                // model.
                for (mediaList in Cache.media.values) {
                    for (media in mediaList) {
                        if (media.model in upsellModels) {
                            media.model = "subscription"
                        }
                    }
                }

                // The main progress shown above stays up while the licensing is handled.
                activity?.lifecycleScope?.launch {
                    onLicensed(emptyMap(), emptyList(), joParams)
                }
            }

            assets != null && missingLicenses.isEmpty() -> {
                // Assets are grouped by license ID in the order they were returned.
                val assetsByLicenseId = LinkedHashMap<String, MutableSet<BrandKitElement>>()

                for (asset in assets) {
                    val licenseId = asset.getLicenceId()!!
                    val set = assetsByLicenseId[licenseId]

                    if (set != null) {
                        set.add(asset)
                    } else {
                        assetsByLicenseId[licenseId] = mutableSetOf(asset)
                    }
                }

                // A license of type EditorElement expects an icon; one missing icon is logged, and
                // the loop stops.
                for (license in licenses) {
                    if (license is EditorElement) {
                        if (assets.none { it.getLicenceId() == license.licenseId && it is BrandKitIcon }) {
                            logException(
                                Exception(
                                    "Unexpected marketplace API result (wrong type for item loaded from vectors endpoint, expecting icon but got image) $joParams, result $joResponse"
                                )
                            )
                            break
                        }
                    }
                }

                // Assets without a download URL still finish licensing if the support dialog is
                // cancelled or no activity is available; the contact option sends the request, the
                // response and the stack trace.
                if (assets.any { it.downloadUrl.isNullOrEmpty() }) {
                    val e = Exception(
                        "Unusable marketplace API result (missing source URL) for license ${
                            joParams.toString().safeEncodeForUrl()
                        }, result ${joResponse.toString().safeEncodeForUrl()}"
                    )
                    logException(e)

                    val currentActivity = activity

                    if (currentActivity != null) {
                        currentActivity.showSupportDialog(
                            "marketplace_api_error_missing_source",
                            onCancel = {
                                onLicensed(assetsByLicenseId, assets, joParams)
                            },
                            onContact = {
                                activity?.showSupport(Support.PURCHASE) { joData ->
                                    joData.put("reason", "marketplace_api_error_missing_source")
                                    joData.put("request_params", joParams)
                                    joData.put("response", joResponse)
                                    joData.put("error", e.stackTraceText().safeEncodeForUrl())
                                }
                            }
                        )
                    } else {
                        onLicensed(assetsByLicenseId, assets, joParams)
                    }
                } else {
                    onLicensed(assetsByLicenseId, assets, joParams)
                }
            }

            else -> {
                // Reached on a missing info array or missing licenses. No onLicensed call is made,
                // so the cart and the paying state stay as they are.
                val e = Exception(
                    "Unusable marketplace API result (license missing) for license ${
                        joParams.toString().safeEncodeForUrl()
                    }, result ${joResponse.toString().safeEncodeForUrl()}"
                )
                logException(e)

                // Captured so the dialog callback reports the licenses that were missing.
                val expectedLicenses = missingLicenses

                activity?.showSupportDialog(
                    "marketplace_api_error_missing_license",
                    onContact = {
                        activity?.showSupport(Support.PURCHASE) { joData ->
                            joData.put("reason", "marketplace_api_error_missing_license")

                            val data = JSONArray()
                            for (license in expectedLicenses) {
                                data.put(license.joPurchase)
                            }

                            joData.put("data", data)
                            joData.put("request_params", joParams)
                            joData.put("response", joResponse)
                            joData.put("error", e.stackTraceText().safeEncodeForUrl())
                        }
                    }
                )
            }
        }

        // Redundant assets are logged after the main outcome, whatever that outcome was.
        if (redundantAssets.isNotEmpty()) {
            val redundant = redundantAssets.joinToString { it.assetId.toString() }

            logException(
                Exception(
                    "Unexpected marketplace API result (redundant assets not matching any requested license) $joParams, result $joResponse, redundant: $redundant"
                )
            )
        }

        return true
    }

    /**
     * The required total counts only credit items; for example, a balance of 2 against 3 required,
     * with no upsell price, takes the shortfall branch.
     */
    fun pay(creditBasedLicenses: List<Licenseable> = cartLicenses.filter { it.requiredCredits > 0 }) {
        val requiredCredits = creditBasedLicenses.asSequence().map { it.requiredCredits }.sum()

        if (cartLicenses.isEmpty()) return

        if (!hasUnlimitedCredits() && availableCredits() < requiredCredits && upsellPrice <= 0.0) {
            onPaymentComplete(false)

            val type = creditBasedLicenses.first().contentType?.lowercase() ?: "image"
            val businessUpsell = cartLicenses.firstOrNull { it.businessUpsell }

            // A company member with a business upsell model has the plan resolved from push
            // configuration.
            if (businessUpsell?.model != null && isCompanyMember()) {
                mainProgress?.setVisibilityAnimated(View.VISIBLE)

                val models = Dorderio.pushData?.optJSONObject("shutterstock")?.optJSONObject("models")

                // Company plans map to the first role based plan where one is configured
                val model = if (models != null) {
                    val companyModels = models.optJSONArray("company")
                    val roleBasedModels =
                        if (companyModels != null && companyModels.containsValue(businessUpsell.model)) {
                            models.optJSONArray("role_based")
                        } else {
                            null
                        }

                    // If the model appears in the company list, the first role_based entry
                    // replaces it; otherwise the model stays as it is. Without a models object the
                    // result is null, and an error toast is shown.
                    roleBasedModels?.optString(0) ?: businessUpsell.model
                } else {
                    null
                }

                if (model != null) {
                    activity?.lifecycleScope?.launch {
                        // The resolved model is stored before the credit payment that includes the
                        // upsell items starts.
                        upsellModel = model
                        startCreditPayment(true)
                    }
                    return
                }

                mainProgress?.setVisibilityAnimated(View.GONE)
                activity?.showErrorToast()
                return
            }

            // All other business upsells go to the upgrade flow.
            if (businessUpsell != null) {
                openUpgrade()
                return
            }

            Analytics.logEvent(
                "Insufficient credits for $type",
                mapOf(
                    type to creditBasedLicenses.first().licenseId,
                    "extra_licenses" to (creditBasedLicenses.size - 1).toString()
                )
            )

            // Plain shortfalls are logged with the first item and the number of extra items, then
            // the user is sent to buy the missing credits.
            activity.buyCredits("Use paid $type", requiredCredits)
            return
        }

        // A company that already has the model can license the upsell items directly, without a
        // subscription.
        if (upsellModel.isNotEmpty() && currentCompany()?.hasModelAccess(upsellModel) == true &&
            cartLicenses.any { it.businessUpsell }
        ) {
            startCreditPayment(true)
            return
        }

        // The payment is held back while credits are refreshing, because availableCredits() may be
        // stale. Card-only carts go to the payment sheet.
        if (cartLicenses.any { it.requiredCredits > 0 } && !creditsUpdating && availableCredits() >= requiredCredits) {
            startCreditPayment(false)
        } else if (cartLicenses.none { it.requiredCredits > 0 }) {
            showPaymentSheet()
        }
    }

    /**
     * Card payments from the payment sheet arrive here with their SetupIntent.
     */
    override suspend fun confirmPayment(setupIntent: SetupIntent, currency: String) {
        process(setupIntent, currency)
    }

    suspend fun process(
        intent: SetupIntent?,
        currency: String = "USD",
        licenses: List<Licenseable> = cartLicenses
    ) {
        val joParams = defaultParams()
        // Unlimited credits come with the user's own plan, so the licenses then go to the personal company.
        val company = if (hasUnlimitedCredits()) personalCompany() else currentCompany()

        if (company != null) {
            joParams.put("assign_to", if (context.isCompany) "company" else "membership")
            joParams.put("company_domain", company.domain)
        }

        // A card payment with an upsell price and a business item sends subscription plan fields
        // and an empty batch, which sends handleResponse down its subscription branch.
        this.licenses = if (intent != null && upsellPrice > 0.0 && licenses.any { it.businessUpsell }) {
            joParams.put("currency", currency.lowercase())
                .put("plan", upsellModel)
                .put("account", "sing-sub")
                .put("skip_trial", true)
                .put("interval", "month")

            emptyList()
        } else {
            // toList copies the list, so later changes to the cart do not alter the batch in
            // flight.
            licenses.toList()
        }

        val items = JSONArray()

        for (license in this.licenses) {
            items.put(license.joPurchase)
        }

        joParams.put("items", items)

        val anyCreditBased = this.licenses.any { it.requiredCredits > 0 }
        // An empty batch sets both flags to false.
        val allCreditBased = this.licenses.isNotEmpty() && this.licenses.all { it.requiredCredits > 0 }

        processPayment(intent, joParams, payingWithCredits = anyCreditBased, payingOnlyWithCredits = allCreditBased)
    }

    class ViewHolder(
        recycler: Recycler<Licenseable>,
        v: View
    ) : RecyclerItemHolder<Licenseable>(recycler, v) {
        /**
         * The views are looked up lazily, without locking.
         */
        private val image by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<ImageView>(R.id.ivImage) }
        private val description by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextView>(R.id.tvDescription) }
        private val productPrice by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextView>(R.id.tvProductPrice) }

        init {
            val removeButton = v.findViewById<View>(R.id.bRemove)

            // Rows cannot be removed while a payment is in progress; the removed license is then
            // reported through onRemoveFromCart.
            onClick(removeButton) { position ->
                val payment = this.recycler as? LicensePayment

                if (payment != null && !payment.isPaying) {
                    val removed = recycler.remove(position)!!
                    payment.onRemoveFromCart(removed.licenseId)
                }
            }
        }

        override fun bind(position: Int, item: Licenseable) {
            description.text = item.description
            productPrice.text = item.formattedPrice

            // With credits disabled, credit rows hide their price, sit closer to the top and allow
            // three lines of description.
            if (!isCreditsEnabled) {
                val creditBased = item.requiredCredits > 0

                productPrice.visibility = if (creditBased) View.GONE else View.VISIBLE
                (description.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin =
                    dpToPx(if (creditBased) 4 else 8)
                description.setMaxLineCount(if (creditBased) 3 else 1)
            }

            val thumbSize = item.thumbSize
            var thumbUrl = item.thumbUrl

            // Without a thumbnail URL, the best version is picked for a tablet or phone screen, as
            // reported by the fragment or the host activity.
            if (thumbUrl == null) {
                val fragment = recycler?.fragment as? ScreenFragment
                val largeScreen = if (fragment != null) fragment.isTablet else recycler?.hostActivity?.isTablet()

                thumbUrl = item.getBestThumbVersion(largeScreen == true)?.url
            }

            // A known positive size needs only one fetch, cropped from the top start.
            if (thumbSize != null && thumbSize.width > 0f && thumbSize.height > 0f) {
                loadImage(thumbUrl).resizeTo(thumbSize.width, thumbSize.height)
                    .centerCrop(Gravity.TOP or Gravity.START)
                    .fetch(this) { bitmap ->
                        image.setImageBitmap(bitmap)
                    }
            } else {
                val url = thumbUrl

                // Without a known size, the bitmap is fetched once to find its size and then cropped to it
                loadImage(url).fetch(this) { bitmap ->
                    val size = bitmap?.let { Licenseable.Version.cropSize(it) }

                    if (size != null) {
                        loadImage(url).resizeTo(size.width, size.height)
                            .centerCrop(Gravity.TOP or Gravity.START)
                            .fetch(this) { loaded ->
                                image.setImageBitmap(loaded)
                            }
                    }
                }
            }
        }
    }
}

/**
 * Lets the user choose where assets go: the workspace's brand kit or their own, the first of the
 * two as [companyFirst] says. [callback] gets the chosen context, made from [current].
 */
fun Activity.selectBrandKitContext(companyFirst: Boolean, current: BrandKitContext, callback: (BrandKitContext) -> Unit) {
    // The dialog lists the two contexts in that order, and which picks the chosen one by its
    // index.
    val options = listOf(current.forCompany(companyFirst), current.forCompany(!companyFirst))
    AlertDialog.Builder(this)
        .setItems(options.map { getString(if (it.isCompany) R.string.workspace_assets else R.string.my_assets) }.toTypedArray()) { _, which ->
            callback(options[which])
        }
        .show()
}
