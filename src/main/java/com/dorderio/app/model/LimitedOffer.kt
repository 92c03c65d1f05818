/*
 * LimitedOffer models a discount offer read from preference JSON and decides whether to open one
 * of three offer screens (scrollable upgrade, upgrade or credits). buildIntent checks the caller's
 * context and the usagePrefs flags, picks a screen, sets the flags that mark an offer as shown and
 * returns the intent. showOffer launches that intent in a way that depends on the kind of context.
 * The companion loads repeat and retention offers and schedules the delayed timed offer. Code that
 * reads or writes the shared usagePrefs flags holds the lock on the companion object.
 */
package com.dorderio.app.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import com.android.billingclient.api.Purchase
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.CreditOfferActivity
import com.dorderio.app.activity.ScrollableUpgradeOfferActivity
import com.dorderio.app.activity.UpgradeOfferActivity
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.ProductKeys
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.discountOfferReason
import com.dorderio.app.utilities.getCookieAppName
import com.dorderio.app.utilities.hasActiveSubscription
import com.dorderio.app.utilities.hasSkippedOffer
import com.dorderio.app.utilities.isCompactLayout
import com.dorderio.app.utilities.isCreditsOfferAllowed
import com.dorderio.app.utilities.isOffersEnabled
import com.dorderio.app.utilities.isScrollableUpgradeEnabled
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getGson
import com.dorderio.core.base.getInt
import com.dorderio.core.base.getLong
import com.dorderio.core.base.gson
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.remove
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.sessionCount
import com.dorderio.core.util.EmptyMarker
import com.dorderio.core.util.addNewTaskFlag
import com.dorderio.core.util.containsValue
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.newIntent
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.warn
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import de.greenrobot.event.EventBus
import org.rm3l.maoni.ui.MaoniActivity
import java.lang.reflect.Type
import java.util.concurrent.CancellationException

/**
 * types is matched with String.contains, so it can hold several type names in one string; period
 * is appended to the upgrade reasons and intervalMs is both the scheduling delay and the cooldown
 * after a skipped offer.
 */
data class LimitedOffer(@KeepName var types: String, @KeepName var period: String, @KeepName val intervalMs: Long) : EmptyMarker {
    @KeepName
    var retentionOffer = false

    /**
     * Returns null unless every eligibility check passes; holding the companion lock makes
     * checking and setting prefsKeyBlockShowingDiscount atomic against other callers and the
     * delayed reset.
     */
    fun buildIntent(
        context: Context?,
        baseReason: String,
        type: String? = null,
        purchasesToReplace: List<Purchase>? = null
    ): Intent? = synchronized(LimitedOffer) {
        val state = usagePrefs

        (context?.let {
            // A null context makes the let yield null, and the == true comparison turns that into
            // false. Timed-offer reasons also need prefsKeyOfferDiscount already set, which
            // scheduleDiscountOffer does. The block flag stops a second screen from opening while
            // the first is starting.
            it.javaClass.name.startsWith("com.dorderio") &&
                    it !is ProductKeys &&
                    (it !is Iab || state.getInt("prefsKeyLimitedOfferRepeat") <= 0) &&
                    it !is MaoniActivity &&
                    (sessionCount != 0 || Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) &&
                    isOffersEnabled &&
                    !state.getBoolean("prefsKeyOfferingDiscount") &&
                    (!baseReason.startsWith(TIMED_OFFER_REASON) || state.getBoolean("prefsKeyOfferDiscount")) &&
                    !state.getBoolean("prefsKeyBlockShowingDiscount")
        } == true).let { isEligibleForOffer ->
            val intent = when {
                // Branch order matters: when type is null, the scrollable screen is tried first,
                // then upgrade, then credits.
                isEligibleForOffer && (type == null || type == "upgradeScrollable") && (isScrollableUpgradeEnabled || isCompactLayout) && types.contains("upgradeScrollable") && isEligible("upgradeScrollable", baseReason) -> {
                    // A non-timed reason sets prefsKeyOfferDiscount, which later lets timed
                    // reasons pass and makes isAvailableFor() with no type false for non-retention
                    // offers.
                    if (!baseReason.startsWith(TIMED_OFFER_REASON))
                        putBoolean(state, "prefsKeyOfferDiscount", true)

                    putBoolean(state, "prefsKeyBlockShowingDiscount", true)
                    newIntent<ScrollableUpgradeOfferActivity>(
                        context!!,
                        "argReason" to "$baseReason upgradeScrollable $period",
                        "OFFER" to toJsonString(),
                        "PURCHASES_TO_REPLACE" to purchasesToReplace?.let { list ->
                            gson.toJson(list, object : TypeToken<List<Purchase>>() {}.type)
                        }
                    )
                }
                // This branch also serves a request for "upgradeScrollable" when neither the
                // scrollable flag nor the compact layout is on, so that request falls back to the
                // plain upgrade screen.
                isEligibleForOffer && (type == null || type == "upgrade" || (type == "upgradeScrollable" && !isScrollableUpgradeEnabled && !isCompactLayout)) && types.contains("upgrade") && isEligible("upgrade", baseReason) -> {
                    if (!baseReason.startsWith(TIMED_OFFER_REASON))
                        putBoolean(state, "prefsKeyOfferDiscount", true)

                    putBoolean(state, "prefsKeyBlockShowingDiscount", true)
                    newIntent<UpgradeOfferActivity>(
                        context!!,
                        "argReason" to "$baseReason upgrade $period",
                        "OFFER" to toJsonString(),
                        "PURCHASES_TO_REPLACE" to purchasesToReplace?.let { list ->
                            gson.toJson(list, object : TypeToken<List<Purchase>>() {}.type)
                        }
                    )
                }
                // Even when eligible, credits open only for an explicit credits type, a timed
                // reason or the listed reasons; for example, type null with reason "Export"
                // returns null and sets no flags.
                isEligibleForOffer && (type == null || type == "credits") && types.contains("credits") && isEligible(
                    "credits",
                    baseReason
                ) -> {
                    if (type == "credits" ||
                        baseReason.startsWith(TIMED_OFFER_REASON) ||
                        baseReason == "Pick premium template" ||
                        baseReason == "Import PDF" ||
                        baseReason.startsWith("Use paid")
                    ) {
                        if (!baseReason.startsWith(TIMED_OFFER_REASON))
                            putBoolean(usagePrefs, "prefsKeyOfferDiscount", true)

                        putBoolean(state, "prefsKeyBlockShowingDiscount", true)
                        // Unlike the upgrade screens, the credits reason carries no period and no
                        // purchases to replace.
                        newIntent<CreditOfferActivity>(
                            context!!,
                            "argReason" to "$baseReason credits",
                            "OFFER" to toJsonString()
                        )
                    } else
                        null
                }
                else -> null
            }

            // The block only covers the moment the offer screen is being opened
            if (intent != null)
                // The block flag is cleared 5000 ms later, under the same lock, so a later call
                // can show an offer again.
                runDelayed(5000L) {
                    synchronized(LimitedOffer) {
                        state.remove("prefsKeyBlockShowingDiscount")
                    }
                }

            intent
        }
    }

    /**
     * Returns whether an intent was built, not whether an activity was started. A null context
     * never gets this far, because buildIntent then returns null.
     */
    fun showOffer(
        context: Context?,
        baseReason: String = TIMED_OFFER_REASON,
        requestCode: Int = 1122,
        type: String? = null,
        purchasesToReplace: List<Purchase>? = null
    ): Boolean {
        synchronized(LimitedOffer) {
            val intent = buildIntent(context, baseReason, type, purchasesToReplace)

            if (intent != null) {
                // A context that is not an Activity has no task of its own, so the intent gets the
                // new-task flag before starting.
                if (context !is Activity) {
                    if (context != null) {
                        intent.addNewTaskFlag()
                        context.startActivity(intent)
                    }
                } else {
                    // Subscription screens are replaced by the offer instead of waiting for its result
                    if (context is SubscriptionIab) {
                        // When toolbarActivity() returns an activity, it starts the offer through
                        // startActivityThen and the subscription screen is finished in that
                        // callback; otherwise the offer is started and the screen is finished at
                        // once.
                        val currentActivity = context.toolbarActivity()

                        if (currentActivity != null) {
                            currentActivity.startActivityThen(intent) {
                                context.finish()
                            }
                        } else {
                            context.startActivity(intent)
                            context.finish()
                        }
                    } else
                        context.startActivityForResult(intent, requestCode)

                }
            }

            return intent != null
        }
    }

    /**
     * with(LimitedOffer) only brings the companion members into scope. With a type, types must
     * contain it; without one, the offer must be a retention offer or prefsKeyOfferDiscount must
     * still be unset. The result is then true when the upgrade condition or the credits condition
     * holds, because || binds more loosely than &&. Retention offers skip the seen and skipped
     * checks only on the upgrade side.
     */
    fun isAvailableFor(type: String? = null) = with(LimitedOffer) {
        isOffersEnabled &&
            (retentionOffer || canOfferDiscount) &&
            (if (type != null) types.contains(type) else retentionOffer || !usagePrefs.getBoolean("prefsKeyOfferDiscount")) &&
                (((if (type != null) type == "upgrade" || type == "upgradeScrollable" else types.contains("upgrade")) &&
                    (retentionOffer || usagePrefs.getBoolean("prefsKeySeenUpgradeScreen") && !usagePrefs.getBoolean("prefsKeySkippedUpgradeOffer") && !hasSkippedOffer)) ||
                (if (type != null) type == "credits" else types.contains("credits")) &&
                    usagePrefs.getBoolean("prefsKeySeenCreditPacksScreen") &&
                    !usagePrefs.getBoolean("prefsKeySkippedCreditsOffer"))
    }

    /**
     * Adds a cooldown: with intervalMs = 86,400,000 and a last skip at time T, the offer is
     * eligible only after T + 86,400,000. A retention upgrade offer with intervalMs 0 passes
     * without that check. Any other type name is never eligible.
     */
    fun isEligible(type: String, reason: String? = null) = isOffersEnabled &&
        (reason == null || !reason.startsWith(TIMED_OFFER_REASON) || usagePrefs.getBoolean("prefsKeyOfferDiscount")) &&
        (retentionOffer || canOfferDiscount) &&
        types.contains(type) &&
        when (type) {
            "credits" ->
                isCreditsOfferAllowed &&
                System.currentTimeMillis() > usagePrefs.getLong("prefsKeyLastSkippedLimitedOffer") + intervalMs
            "upgrade", "upgradeScrollable" ->
                (retentionOffer && intervalMs == 0L) ||
                (System.currentTimeMillis() > usagePrefs.getLong("prefsKeyLastSkippedLimitedOffer") + intervalMs && (retentionOffer || !hasSkippedOffer))
            else ->
                false
        }

    companion object {
        /**
         * Reasons are compared with startsWith, so any reason that begins with this text counts as
         * a timed offer.
         */
        const val TIMED_OFFER_REASON = "Timed offer"
        const val RETENTION_OFFER_REASON = "Retention offer"

        const val CHANGE_SUBSCRIPTION_REASON = "Change subscription offer"

        const val ANNUAL = "annual"
        const val MONTHLY = "monthly"

        /** Called at each session start: schedules the repeat offer that is due, if any */
        fun refresh() = scheduleDiscountOffer()

        /**
         * The reason is captured before the delay and checked again afterwards. If
         * discountOfferReason() has changed or the offer is no longer available, nothing happens.
         * Otherwise the flag is set and the offer is posted on EventBus when sessionCount is above
         * 0.
         */
        fun scheduleDiscountOffer() {
            loadRepeatOffer()?.let {
                if (it.isAvailableFor()) {
                    val reason = discountOfferReason()
                    runDelayed(it.intervalMs) {
                        if (reason == discountOfferReason() && it.isAvailableFor()) {
                            putBoolean(usagePrefs, "prefsKeyOfferDiscount", true)
                            if (sessionCount > 0)
                                EventBus.getDefault().post(it)
                        }
                    }
                }
            }
        }

        /**
         * A discount already in progress (prefsKeyOfferingDiscount) or pricing data that excludes
         * this app turns every non-retention offer off.
         */
        val canOfferDiscount: Boolean get() = !usagePrefs.getBoolean("prefsKeyOfferingDiscount") && isPricingEligible

        /**
         * Users with an active subscription are always eligible. Otherwise, eligibility is lost
         * only when the push data has a pricing.discount_offer array that does not contain the app
         * name; if the array is missing, the user stays eligible.
         */
        val isPricingEligible: Boolean get() {
            if (!hasActiveSubscription()) {
                val pricingElements = Dorderio.pushData?.optJSONObject("pricing")?.optJSONArray("discount_offer")

                if (pricingElements != null && !containsValue(pricingElements, getCookieAppName()))
                    return false
            }

            return true
        }

        /**
         * Picks the repeat offer for the current repeat index
         */
        fun loadRepeatOffer(): LimitedOffer? {
            val repeatIndex = usagePrefs.getInt("prefsKeyLimitedOfferRepeat")
            val typeToken = object : TypeToken<List<LimitedOffer>>() {}
            val json = getDefault().getString("limitedOfferRepeatIntervals", "[]")!!
            @Suppress("UNCHECKED_CAST")
            val offers = (fromJsonOrNull(json, typeToken.type) ?: fromJsonOrNull("[]", typeToken.type)!!) as List<LimitedOffer>

            // For example, with three offers whose last intervalMs is 0, an index of 2 or 5 picks
            // offers[1]. If the last interval is positive, index 5 gives null. A single offer with
            // a zero interval gives getOrNull(-1), which is null.
            return if (offers.isEmpty())
                null
            else
                if (repeatIndex >= offers.lastIndex && offers.last().intervalMs <= 0) offers.getOrNull(offers.lastIndex - 1) else offers.getOrNull(repeatIndex)
        }

        /**
         * Loads the stored retention offer and marks it as one
         */
        fun loadRetentionOffer(): LimitedOffer? {
            // A missing value or "{}" means there is no retention offer. Cancellation is rethrown
            // and any other failure is logged and yields null. A loaded offer gets retentionOffer
            // = true, which relaxes the checks in isAvailableFor and isEligible.
            val prefs = getDefault()
            return (try {
                val repeatRetentionOffer = prefs.getString("limitedRetentionOffer", null)
                if (repeatRetentionOffer == null || repeatRetentionOffer == "{}")
                    null
                else
                    fromJsonOrNull(repeatRetentionOffer, object : TypeToken<LimitedOffer>() {}.type)
            } catch (ignore: Throwable) {
                if (ignore is CancellationException)
                    throw ignore
                logThrowable(6, ignore)
                null
            } as LimitedOffer?)?.apply { retentionOffer = true }
        }

        /**
         * Parses [json] as [type], retrying without duplicate keys and reporting failures
         */
        private fun fromJsonOrNull(json: String, type: Type): Any? {
            // The retry reads the JSON untyped, writes it back out with toJsonString and parses
            // that text into type. An untyped result of null gives null, and cancellation is
            // rethrown at both levels so it is never swallowed.
            return try {
                getGson().fromJson<Any?>(json, type)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                    warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", t))
                    try {
                        getGson().fromJson(json, object : TypeToken<Any>() {})?.let {
                            gson.fromJson<Any?>(it.toJsonString(), type)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (retryError: Throwable) {
                        error(Exception("$type cannot be deserialized from $json", retryError))
                        null
                    }
                } else {
                    // Any other parse failure is reported together with the target type and the
                    // raw JSON, and the caller gets null.
                    error(Exception("$type cannot be deserialized from $json", t))
                    null
                }
            }
        }
    }
}
