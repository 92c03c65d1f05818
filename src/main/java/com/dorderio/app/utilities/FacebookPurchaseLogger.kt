/*
 * Sends Google Play purchases to the Facebook app-events logger on a background coroutine, and
 * does nothing at all when automatic app-event logging is off. The Purchase/SkuDetails overload
 * first has buildParameters turn the purchase into a Bundle of product details, a price and a
 * currency. It then logs a subscription as a StartTrial or Subscribe event and anything else as a
 * purchase. The other overload forwards values the caller has already built. The shared logger is
 * created on first use, and that first use happens inside one of these coroutines.
 */
package com.dorderio.app.utilities

import android.os.Bundle
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.launchCoroutine
import com.dorderio.core.util.logThrowable
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import java.math.BigDecimal
import java.util.Currency
import java.util.concurrent.CancellationException

/**
 * Lazily creates an [AppEventsLogger] and logs purchases to it, including subscriptions, which
 * are logged as StartTrial when they come with a free trial.
 */
object FacebookPurchaseLogger {
    /**
     * Kotlin's default lazy is synchronized, so coroutines that run at the same time still share a
     * single logger instance.
     */
    private val lazyLogger = lazy { AppEventsLogger.newLogger(FacebookSdk.getApplicationContext()) }

    /**
     * logPurchase destructures this class by declaration order, so reordering these properties
     * changes which value each name receives.
     */
    data class PurchaseLoggingParameters(
        var purchaseAmount: BigDecimal,
        var currency: Currency,
        var param: Bundle
    )

    private val appLogger: AppEventsLogger
        get() = lazyLogger.value

    fun logPurchase(purchase: Purchase, skuDetails: SkuDetails, extraParams: Map<String, String>? = null) {
        if (!FacebookSdk.getAutoLogAppEventsEnabled()) return

        Dorderio.appScope.launchCoroutine(backgroundDispatcher, {
            // A null result means building the parameters failed and the error was already logged,
            // so no event is sent.
            buildParameters(purchase, skuDetails, extraParams)?.let { (purchaseAmount, currency, param) ->
                if (skuDetails.type == "subs") {
                    // A subscription with a free trial is logged as StartTrial.
                    val eventType = if ((skuDetails.freeTrialDays() ?: 0) > 0) {
                        AppEventsConstants.EVENT_NAME_START_TRIAL
                    } else {
                        AppEventsConstants.EVENT_NAME_SUBSCRIBE
                    }
                    // logEvent takes no currency argument, unlike logPurchase, so the currency
                    // code has to travel inside the bundle.
                    param.putString(
                        AppEventsConstants.EVENT_PARAM_CURRENCY,
                        currency.currencyCode
                    )

                    appLogger
                        .logEvent(
                            eventType,
                            purchaseAmount.toDouble(),
                            param
                        )
                } else {
                    // Non-subscription products, for example type "inapp", reach this branch and
                    // pass the currency directly.
                    appLogger
                        .logPurchase(purchaseAmount, currency, param)
                }

            }
        })
    }

    fun logPurchase(purchaseAmount: BigDecimal, currency: Currency, params: Bundle) {
        if (!FacebookSdk.getAutoLogAppEventsEnabled()) return

        Dorderio.appScope.launchCoroutine(backgroundDispatcher, {
            appLogger
                .logPurchase(purchaseAmount, currency, params)
        })
    }

    private fun buildParameters(
        purchase: Purchase,
        skuDetails: SkuDetails,
        extraParams: Map<String, String>?
    ): PurchaseLoggingParameters? {
        return try {
            Bundle().apply {
                // If the purchase's products list is empty, the SkuDetails SKU is used as the
                // product id instead.
                putCharSequence(
                    "fb_iap_product_id",
                    purchase.products.firstOrNull() ?: skuDetails.sku
                )

                putCharSequence(
                    "fb_iap_purchase_time",
                    purchase.purchaseTime.toString()
                )
                putCharSequence(
                    "fb_iap_purchase_token",
                    purchase.purchaseToken
                )
                putCharSequence("fb_iap_package_name", purchase.packageName)
                putCharSequence("fb_iap_product_title", skuDetails.title)
                putCharSequence(
                    "fb_iap_product_description",
                    skuDetails.description
                )

                val productType = skuDetails.type
                putCharSequence("fb_iap_product_type", productType)

                if (productType == "subs") {
                    putCharSequence(
                        "fb_iap_subs_auto_renewing",
                        purchase.isAutoRenewing.toString()
                    )
                    putCharSequence("fb_iap_subs_period", skuDetails.subscriptionPeriod)
                    putCharSequence("fb_free_trial_period", skuDetails.freeTrialPeriod)
                    // The introductory price fields are added only when the SKU has at least one
                    // introductory cycle.
                    if (skuDetails.introductoryPriceCycles > 0) {
                        putCharSequence(
                            "fb_intro_price_amount_micros",
                            skuDetails.introductoryPriceAmountMicros.toString()
                        )
                        putCharSequence(
                            "fb_intro_price_cycles", skuDetails.introductoryPriceCycles.toString()
                        )
                    }
                }

                // These entries are added last, so an extra key with the same name as a built-in
                // key overwrites it.
                extraParams?.entries?.forEach {
                    putCharSequence(it.key, it.value)
                }
            }.let { params ->
                val fraction = BigDecimal(skuDetails.priceAmountMicros / 1000000.0)
                // An unrecognized currency code makes getInstance throw, and the catch below turns
                // that into a null result.
                val currency = Currency.getInstance(skuDetails.priceCurrencyCode)
                PurchaseLoggingParameters(fraction, currency, params)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops as requested instead of being
            // caught, logged and swallowed as an ordinary Throwable.
            throw e
        } catch (t: Throwable) {
            logThrowable(6, t)
            null
        }
    }
}
