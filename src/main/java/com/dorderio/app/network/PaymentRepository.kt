/*
 * Handles the app's payment backend calls: it fetches and caches pricing, stores the server's
 * subscription list in preferences, licenses marketplace assets and sends card or Google payments.
 * Pricing lookups fill the injected Cache, so later calls return without a request. Licensing and
 * subscription calls build a JSON parameter object and go through processPayment or straight to
 * sendPayment, which picks the gateway path and base URL from the payment method. A setup intent
 * is created for one Stripe key; once confirmed, SetupIntent.json serializes it into the "source"
 * field of later payment calls. Licensing failures become ApiException values carrying a key
 * string that names the failure case.
 */
package com.dorderio.app.network

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitLogoOrIcon
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.LibraryAsset
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.Size
import com.dorderio.app.network.model.ApiException
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.isInWorkspace
import com.dorderio.app.utilities.isInternalUser
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isSubscribed
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.personalCompany
import com.dorderio.app.utilities.toHttpParams
import com.dorderio.app.utilities.currentUserHash
import com.dorderio.app.utilities.workspaceCompany
import com.dorderio.businesscards.R
import com.dorderio.core.base.debugPackageName
import com.dorderio.core.base.default
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.gson
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.base.putString2
import com.dorderio.core.util.error
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.normalizeKey
import com.dorderio.core.util.normalizedTitle
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.report
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import com.dorderio.core.util.typeLabel
import com.dorderio.core.util.warn
import com.dorderio.core.util.withDispatcher
import com.google.gson.reflect.TypeToken
import com.stripe.android.model.SetupIntent
import com.stripe.android.paymentsheet.CreateIntentResult
import app.dispatch.CoroutineDispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

/**
 * As a singleton it keeps one set of pricing entries in legacyCache for every caller that injects
 * it.
 */
@Singleton
class PaymentRepository @Inject constructor(
    private val api: ApiService,
    private val legacyCache: Cache,
    @Named("Dispatchers") private val dispatchers: CoroutineDispatchers
) {
    /**
     * Returns true without a request once doubleValues holds any entry, so a single successful
     * fetch serves all later calls.
     */
    suspend fun fetchOneOffPricing(): Boolean =
        if (legacyCache.doubleValues.isNotEmpty())
            true
        else
            withDispatcher(ioDispatcher) {
                // A null result that is not a 204 leaves the cache untouched, so the next call
                // tries again.
                val response = api.fetchAccount()
                // 204 means there is nothing priced, which still counts as fetched
                val joResult = response.result ?: if (response.status == 204) JSONObject() else null

                // An empty object, whether from a 204 or an empty body, is recorded as one zero
                // entry so that the isNotEmpty check above short-circuits next time.
                if (joResult != null && joResult.length() == 0)
                    legacyCache.doubleValues["placeholder"] = 0.0 // Marks pricing as fetched when there are no prices
                else
                    joResult?.keys()?.forEach { key ->
                        val jo = joResult.getJSONObject(key)
                        // getJSONObject and getDouble throw if an entry is not an object or has no
                        // numeric "usd" field.
                        legacyCache.doubleValues[key] = jo.getDouble("usd")
                    }

                // The call succeeds whenever some result object was obtained, even an empty one,
                // and a null outcome from the block is turned into false by the comparison.
                joResult != null
            } == true

    /**
     * Results are cached per plan name, and "business" is requested as "pro_team" but stored under
     * "business". A missing "prices" object yields null, which is not cached and so is fetched
     * again next time.
     */
    suspend fun fetchSubscriptionPricing(plan: String): Map<String, Map<String, Double>>? =
        legacyCache.nestedDoubles[plan] ?:
        withDispatcher(ioDispatcher) {
            api.fetchPlan(if (plan == "business")
                "pro_team" else plan).result?.optJSONObject("prices")?.let { joPrices ->
                val pricing = LinkedHashMap<String, MutableMap<String, Double>>()

                // Each currency object maps period keys either to an array whose first entry holds
                // "amount", or directly to a number. Values that are missing or not numeric come
                // out as NaN and are skipped.
                for (interval in joPrices.keys()) {
                    // This shadows the outer joPrices, so inside this loop the name refers to one
                    // currency's object.
                    val joPrices = joPrices.getJSONObject(interval)

                    for (period in joPrices.keys()) {
                        val joPriceList = joPrices.optJSONArray(period)
                        // When the period maps to an array whose first entry is not an object, the
                        // fallback optDouble on that array value gives NaN, so the period is
                        // skipped.
                        val price = joPriceList?.optJSONObject(0)?.optDouble("amount") ?: joPrices.optDouble(period)

                        if (!price.isNaN()) {
                            // Prices are grouped by the period key up to its first underscore,
                            // then by the normalised currency, e.g. "month" under currency
                            // "usd" goes to pricing["month"][normalizeKey("usd")], i.e. ["USD"].
                            val planPeriod = period.substringBefore('_')
                            val intervalNormalised = normalizeKey(interval)
                            // set returns Unit for an existing map, so the run block only executes
                            // when this period has no map yet.
                            pricing[planPeriod]?.set(intervalNormalised, price) ?: run {
                                pricing[planPeriod] = mutableMapOf(intervalNormalised to price)
                            }
                        }
                    }
                }

                // The map is cached only when a "prices" object was present.
                pricing.also {
                    legacyCache.nestedDoubles[plan] = it
                }
            }
        }

    /**
     * Does nothing for logged-out users. Otherwise it stores the raw JSON array of subscriptions
     * in default preferences and derives the credit-plan flag from it.
     */
    suspend fun getDetachedSubscriptions() {
        if (!isLoggedIn) return

        val userHash = currentUserHash()
        val url = AppConfig.apiUrl
        // Business API routing is chosen when the base URL equals one of the listed static URLs or
        // the user is internal.
        val forBusinessApi = url == "https://static.example/assets/" || url == AppConfig.staticUrl || url == AppConfig.s3Url || isInternalUser()

        val result = api.request<JSONArray>("payment/subscription", null, url, forBusinessApi, MethodType.GET)
        val joResult = result.result

        // Ignore the result if the user changed while the request was running
        if (result.success && joResult != null && userHash == currentUserHash()) {
            // The user hash is read before the request and compared afterwards, so a response for
            // a previous account is never written.
            val energySource = default()
            val oldValue = getString(energySource, "prefsKeyDetachedSubscriptions")

            val newValue = joResult.toString().also {
                energySource.putString2("prefsKeyDetachedSubscriptions", it)
            }

            // The flag is true if any object in the array has "is_credit_subscription" set. An
            // empty array, or one with no objects, stores false.
            energySource.putBoolean2(
                "prefsKeyCreditPlan",
                (0 until joResult.length()).mapNotNull { joResult.optJSONObject(it) }.any {
                    it.optBoolean("is_credit_subscription")
                }
            )

            // Comparing the serialized strings posts the change event only when the stored list
            // actually differs, and the event is posted on the main dispatcher.
            if (newValue != oldValue)
                withContext(mainDispatcher) {
                    BusEvent("cmdNotifySubscriptionsChanged").post()
                }
        }
    }

    /**
     * Serializes the Stripe SetupIntent into a new object under the key "setupIntent". Payment
     * calls send it as "source".
     */
    private fun SetupIntent.json(): JSONObject {
        val joSource = newJsonObject()
        val joSetupIntent = JSONObject()
        joSetupIntent.put("id", id)
        // With org.json, putting a null value removes the key, so a null reason, or any other null
        // field here, is left out of the output.
        joSetupIntent.put("cancellation_reason", cancellationReason?.name?.normalizedTitle())
        joSetupIntent.put("created", created)
        joSetupIntent.put("countryCode", countryCode)
        joSetupIntent.put("client_secret", clientSecret)
        joSetupIntent.put("description", description)
        joSetupIntent.put("livemode", isLiveMode)
        joSetupIntent.put("payment_method", paymentMethodId)
        // Gson writes the list as a JSON array string, which is parsed back into a JSONArray so it
        // nests as an array, not as a string.
        joSetupIntent.put("payment_method_types", JSONArray(gson.toJson(paymentMethodTypes, object : TypeToken<List<String>>() {}.type)))
        joSetupIntent.put("status", status?.code)
        joSetupIntent.put("usage", usage?.code)
        joSetupIntent.put("last_setup_error", lastSetupError?.code)
        joSetupIntent.put("next_action", nextActionType?.code)
        joSetupIntent.put("automatic_payment_methods", null)
        joSetupIntent.put("payment_method_configuration_details", null)
        joSetupIntent.put("object", "setup_intent")
        return joSource.put("setupIntent", joSetupIntent)
    }

    /**
     * Passes the licenseable's purchase object, content type and thumbnail size to obtainLicense,
     * which uses a fresh parameter object.
     */
    suspend fun obtainLicenseFor(
        licenseable: Licenseable,
        brandKitContext: BrandKitContext,
        expectingType: BrandKitAssetType? = null
    ) =
        obtainLicense(licenseable.joPurchase, licenseContentType = licenseable.contentType, thumbSize = licenseable.thumbSize, brandKitContext = brandKitContext, expectingType = expectingType)

    /**
     * Licenses [joPurchase] through the payment gateway and adds the licensed assets to [brandKitContext].
     */
    suspend fun obtainLicense(
        joPurchase: JSONObject,
        joParams: JSONObject = newJsonObject(),
        thumbSize: Size?,
        licenseContentType: String?,
        brandKitContext: BrandKitContext,
        expectingType: BrandKitAssetType? = null
    ): List<LibraryAsset> = withContext(dispatchers.io) {
        // The purchase is sent as the only item, and joParams is changed in place.
        joParams.put("items", JSONArray().apply { put(joPurchase) })

        // Without a company, "assign_to" and "company_domain" are omitted, and the server decides
        // where the license goes.
        val company = if (isInWorkspace()) workspaceCompany() else personalCompany()

        if (company != null) {
            joParams.put("assign_to", if (brandKitContext.isCompany) "company" else "membership")
            joParams.put("company_domain", company.domain)
        }

        // Licensing is always paid through the card gateway.
        val result = sendPayment(joParams, PaymentMethod.CARD)

        // The success path needs both a status below 300 and a JSON object body. A 2xx response
        // with any other body falls through to the final else branch.
        if (result.status < 300 && result.result is JSONObject) {
            try {
                // A missing "info" array throws here, and the catch below wraps that error in an
                // ApiException.
                val joInfo = (result.result as JSONObject).getJSONArray("info")
                val licenses = joInfo.mapJsonArrayTo(ArrayList(), ::parseLicense)

                // The requested thumbnail size overrides the size of the first license. For a logo
                // or icon it also applies to a second license if that one is an image.
                thumbSize?.also {
                    when (val first = licenses.firstOrNull()) {
                        is BrandKitLogoOrIcon -> {
                            first.size.width = it.widthValue
                            first.size.height = it.heightValue

                            if (licenses.size > 1) {
                                val second = licenses[1]

                                if (second is BrandKitImage)
                                    second.size?.also { secondSize ->
                                        secondSize.width = it.widthValue
                                        secondSize.height = it.heightValue
                                    }
                            }
                        }

                        else -> {
                            (first as? BrandKitImage)?.size?.also { firstSize ->
                                firstSize.width = it.widthValue
                                firstSize.height = it.heightValue
                            }
                        }
                    }
                }

                // Licenses are cached before the checks below, so they stay cached even when one
                // of those checks then throws.
                brandKitContext.addToCache(licenses, freeCreditsRemaining = true)

                // Any license that is neither an image nor a logo or icon, or that has an empty
                // URL, makes the whole result unusable.
                val usable = !licenses.any {
                    when (it) {
                        is BrandKitImage -> it.url.isNullOrEmpty()
                        is BrandKitLogoOrIcon -> it.url.isNullOrEmpty()
                        else -> true
                    }
                }

                // The checks run in order: no licenses, then no license of the expected type, then
                // a missing URL. Only when none of them fails are the licenses returned.
                val response = if (licenses.isEmpty())
                    "marketplace_api_error_missing_license" to Exception("Unexpected marketplace API result (returned 0 licenses) for license $joParams, result ${result.result}")
                else if (expectingType !== null && licenses.none { BrandKitAssetType.fromString(it.type) == expectingType }) {
                    // The content type only shapes the error message. It comes from the purchase's
                    // provider_data "format", then from licenseContentType, then defaults to
                    // "vector".
                    val contentType = joPurchase.optJSONObject("provider_data")?.optStringOrNull("format")
                        ?: licenseContentType ?: "vector"
                    (if (expectingType == BrandKitAssetType.IMAGE) "marketplace_api_error_wrong_type" else "marketplace_api_error_unexpected_type") to
                            Exception("Unexpected marketplace API result (wrong type for item loaded from ${contentType}s endpoint, expecting ${expectingType.typeLabel} but got ${licenses.first().type.toLowerCaseLocaleIndependent()}) for license $joParams, result ${result.result}")
                } else if (!usable)
                    "marketplace_api_error_missing_source" to Exception("Unusable marketplace API result (missing source URL) for license $joParams, result ${result.result}")
                else
                    return@withContext licenses

                // The error is logged before it is thrown, so the catch rethrows this ApiException
                // without logging it again.
                error(response.second)
                throw ApiException(response.second, joParams, result, response.first)
            } catch (t: Throwable) {
                // Cancellation and the ApiException values built above pass through unchanged.
                // Anything else, such as a JSON parsing error, is wrapped and logged.
                if (t is CancellationException) throw t
                if (t is ApiException) throw t
                throw ApiException(t, joParams, result).also { error(it) }
            }
        } else if (result.status == 402 || result.status == 400) {
            try {
                val response = Dorderio.userRepository.updateUserRoles()

                // If the role refresh itself fails, the message carries both the payment failure
                // and the refresh error as its cause.
                if (response is UserDetailsResponse.Fail) {
                    val e = Exception(
                        "payment/gateway/stripe/process failed with ${result.status} - ${result.result} ### params $joParams",
                        Exception("updateUserRoles failed with ${response.errorResult?.status} - ${response.errorResult?.result}")
                    )
                    warn(e)
                    throw ApiException(e, joParams, result, "marketplace_license_error")
                } else if (isSubscribed()) {
                    val e = Exception("payment/gateway/stripe/process failed while subscribed with ${result.status} - ${result.result} ### params $joParams")
                    error(e)
                    // The key embeds the lower-cased content type and the status, for example
                    // "Photo" with 402 gives "use_paid_photo_402_despite_subscription", and a null
                    // type with 400 gives "use_paid_image_400_despite_subscription".
                    throw ApiException(e, joParams, result,
                        "use_paid_${licenseContentType?.toLowerCaseLocaleIndependent() ?: "image"}_${result.status}_despite_subscription")
                } else {
                    val e = Exception("payment/gateway/stripe/process failed (because ROLE_PRO was revoked) with ${result.status} - ${result.result} ### params $joParams")
                    warn(e)
                    // This uses the same key pattern with a "revoked_subscription" suffix, for
                    // users whose subscription is no longer active after the refresh.
                    throw ApiException(e, joParams, result,
                        "use_paid_${licenseContentType?.toLowerCaseLocaleIndependent() ?: "image"}_${result.status}_revoked_subscription")
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                if (t is ApiException) throw t
                throw ApiException(t, joParams, result).also { error(it) }
            }
        } else if (result.result is JSONObject) {
            val e = Exception("payment/gateway/stripe/process failed with ${result.status} - ${result.result} ### params $joParams")
            warn(e)
            throw ApiException(e, joParams, result, "marketplace_license_error")
        } else {
            // A body that is not a JSON object is turned into text, stripped of surrounding quotes
            // and cleared of control characters before it goes into the log message.
            val e = Exception("payment/gateway/stripe/process failed with ${result.status} - ${result.result.toString().removeSurrounding("\"")
                .printable()} ### params $joParams")
            warn(e)
            throw ApiException(e, joParams, result, "marketplace_license_error")
        }
    }

    /**
     * Returns null when the "type" string does not match any BrandKitAssetType.
     */
    private fun parseLicense(joObject: JSONObject) =
        BrandKitAssetType.fromString(joObject.getString("type"))?.parse(joObject, true)

    /**
     * Adds the serialized intent to the caller's joParams as "source" and pays by card.
     */
    suspend fun payWithSetupIntent(intent: SetupIntent, joParams: JSONObject) =
        sendPayment(joParams.put("source", intent.json()))

    /**
     * The method picks both the path and the base URL. Google payments use apiUrl, and card
     * payments use businessApiUrl.
     */
    suspend fun sendPayment(joParams: JSONObject, method: PaymentMethod = PaymentMethod.CARD): ApiResponse<Any> {
        val path = when (method) {
            // For logged-in users the path becomes "v1/payment/gateway/google-play/process".
            // Logged-out users keep the wallet path without the prefix.
            PaymentMethod.GOOGLE -> if (isLoggedIn)
                "v1/" + "payment/gateway/google-wallet/process".replace("wallet", "play")
            else
                "payment/gateway/google-wallet/process"

            PaymentMethod.CARD -> "payment/gateway/stripe/process"
        }
        val data = joParams.toHttpParams()
        val url = if (method == PaymentMethod.GOOGLE) AppConfig.apiUrl else AppConfig.businessApiUrl
        val forBusinessApi = url == "https://static.example/assets/" || url == AppConfig.staticUrl || url == AppConfig.s3Url || isInternalUser()

        return api.request<Any>(path, data, url, forBusinessApi, MethodType.POST, true)
    }

    /**
     * Business products, those whose id contains ".business.", need a personal company built from
     * or holding a customization. Otherwise the problem is reported and null is returned without
     * sending anything.
     */
    private suspend fun processPayment(joParams: JSONObject, product: String?, method: PaymentMethod = PaymentMethod.CARD): ApiResponse<*>? = withContext(dispatchers.io) {
        if (product?.contains(".business.") == true) {
            val company = personalCompany()

            if (company == null) {
                report("Business subscription purchased but user is inside Acme workspace")
                return@withContext null
            }

            if (!company.isCustomizationCompany && !company.hasCustomization) {
                report("Business subscription purchased but current workspace ${company.id} is not created from company customization")
                return@withContext null
            }

            // The company's domain and id are added so the server can attach the subscription to
            // it.
            joParams.put("company_domain", company.domain).put("company_id", company.id) ?: run {
                report("Business subscription purchased but user is inside Acme workspace")
                return@withContext null
            }
        }

        sendPayment(joParams, method)
    }

    /**
     * Returns the client secret, or a failure label, paired with the result for the payment sheet.
     * Each key getter reads its resource on every comparison.
     */
    suspend fun setupIntent(currency: String, key: String): Pair<String, CreateIntentResult> = withContext(dispatchers.io) {
        val joParams = newJsonObject().apply {
            put("currency", currency.toLowerCaseLocaleIndependent())
        }

        // Each known Stripe key selects its account path segment. An unknown key throws, and keys
        // longer than six characters show only their first and last three characters in the
        // message.
        val path = "payment/gateway/stripe/${when (key) {
            proStripeKey -> "sing-pro"
            businessStripeKey -> "sing-smb"
            upsellStripeKey -> "sing-sub"
            printStripeKey -> "print"
            licenseStripeKey -> "sing-shutter"
            // Only the ends of the key are shown
            else -> throw IllegalArgumentException("Unsupported Stripe key ${if (key.length > 6) "${key.take(3)}...${key.takeLast(3)}" else key}")
        }}/setup-intent"
        val url = AppConfig.businessApiUrl
        val forBusinessApi = url == "https://static.example/assets/" || url == AppConfig.staticUrl || url == AppConfig.s3Url || isInternalUser()
        val result = api.request<JSONObject>(path, joParams.toHttpParams(), url, forBusinessApi, MethodType.POST, true)

        if (result.success && result.result?.has("client_secret") == true)
            result.result!!.getString("client_secret").let {
                it to CreateIntentResult.Success(it)
            }
        else {
            // Labels are checked in order: a retryable result gives "timeout", an unsuccessful one
            // gives its HTTP status, and a success with a body but no "client_secret" gives
            // "missing_secret". For example, a 200 without a secret produces the error key
            // "setup_intent_missing_secret".
            val status = when {
                result.retryable -> "timeout"
                !result.success -> result.status.toString()
                result.result != null -> "missing_secret"
                else -> "invalid_response"
            }

            status to CreateIntentResult.Failure(
                cause = ApiException(Exception("Unsuccessful setup intent call, status ${result.status} - ${result.result}"), joParams, result, "setup_intent_$status"),
                displayMessage = getStringRes(if (result.retryable) R.string.please_check_your_connection else R.string.terrible_failure)
            )
        }
    }

    /**
     * Creates a subscription on the server from a confirmed [SetupIntent].
     */
    suspend fun subscribeWithSetupIntent(intent: SetupIntent, currency: String, product: String, discountCode: String? = null, plan: String = when {
        // If no plan is passed, it is derived from the product id when the call is made. A product
        // that is neither business nor prefixed by a configured weekly, monthly or yearly id
        // throws before any request.
        product.contains(".business.") -> "business"
        product.startsWith(AppConfig.weeklyProductId.substringAfterLast('.')) || product.startsWith(AppConfig.monthlyProductId.substringAfterLast('.')) || product.startsWith(AppConfig.yearlyProductId.substringAfterLast('.')) -> "pro"
        else -> throw IllegalArgumentException("Unsupported subscription product $product")
    }) = withContext(dispatchers.io) {
        processPayment(newJsonObject().apply {
            put("source", intent.json())
            // "business" becomes "pro_team", and products containing "discount" get ".offer"
            // appended, so plan "pro" with a discount product gives "pro.offer".
            put("plan", plan.let { if (it == "business") "pro_team" else it } + (if (product.contains("discount")) ".offer" else ""))
            // Checks run in order. Any product that mentions neither "monthly" nor "yearly", and
            // is not daily or weekly, is billed monthly, so only ids containing "yearly" reach
            // "year".
            put("interval", when {
                product.contains("daily") -> "day"
                product.contains("weekly") -> "week"
                product.contains("monthly") || !product.contains("yearly") -> "month"
                else -> "year"
            })
            put("discount_code", discountCode)
            put("forced_account", false)
            put("currency", currency.toLowerCaseLocaleIndependent())

            // The account names match the setup-intent path segments for the business and pro
            // keys.
            put("account", if (product.contains(".business."))
                "sing-smb"
            else
                "sing-pro"
            )
        }, product, PaymentMethod.CARD)
    }

    /**
     * Sends the purchase receipt to the server for validation
     */
    suspend fun validate(purchase: Purchase, productDetails: SkuDetails?, product: String? = purchase.skus.firstOrNull() ?: productDetails?.sku, isSubscription: Boolean = productDetails?.type == BillingClient.SkuType.SUBS): ApiResponse<*>? =
        withContext(dispatchers.io) {
            val joParams = newJsonObject()
                .put("order_id", purchase.orderId)
                .put(if (isSubscription)
                    "subscription_id"
                else
                    "product_id", product)
                .put("purchase_token", purchase.purchaseToken)
                .put("package_name", debugPackageName)

            // Prices are sent only when the details describe one of the purchase's SKUs. Micros
            // are divided by a million, so 4990000 becomes "4.99".
            if (productDetails != null && purchase.skus.contains(productDetails.sku)) {
                joParams.put("currency", productDetails.priceCurrencyCode)
                    .put("full_price", (productDetails.priceAmountMicros / 1E6).toString())
                    .put("introductory_price", (productDetails.introductoryPriceAmountMicros / 1E6).toString())
            }

            // Validation goes through processPayment, so business products still need a qualifying
            // personal company.
            processPayment(joParams, product, PaymentMethod.GOOGLE)
        }

    /**
     * Each getter returns the live key resource in prod or staging and the test key otherwise.
     * Resources are read on every access.
     */
    companion object {
        val businessStripeKey get() = getStringRes(
            if (AppConfig.prod || AppConfig.staging)
                R.string.business_stripe_key_live
            else
                R.string.business_stripe_key_test
        )

        val licenseStripeKey get() = getStringRes(
            if (AppConfig.prod || AppConfig.staging)
                R.string.license_stripe_key_live
            else
                R.string.license_stripe_key_test
        )

        val printStripeKey get() = getStringRes(
            if (AppConfig.prod || AppConfig.staging)
                R.string.print_stripe_key_live
            else
                R.string.print_stripe_key_test
        )

        val proStripeKey get() = getStringRes(
            if (AppConfig.prod || AppConfig.staging)
                R.string.pro_stripe_key_live
            else
                R.string.pro_stripe_key_test
        )

        val upsellStripeKey get() = getStringRes(
            if (AppConfig.prod || AppConfig.staging)
                R.string.upsell_stripe_key_live
            else
                R.string.upsell_stripe_key_test
        )
    }
}

/** The text with its control characters dropped, so it can go in a log line. */
private fun String.printable(): String = filter { !it.isISOControl() }
