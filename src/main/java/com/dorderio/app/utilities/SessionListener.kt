/*
 * Reacts to app session and screen events and reconciles Google Play purchases with the signed-in
 * account. Session start runs setup, referrer handling, account-hold warnings, limited offers and
 * a purchase check; onEvent and onScreen show server-status alerts and limited offers. Purchase
 * restoration goes restorePurchasesForToken, then restorePurchases, then handlePurchaseResult,
 * then checkAccountHoldAndRemainingPurchases, and ends with server validation through
 * processGooglePayment. These steps share order-ID sets kept in preferences: cancelled, account
 * hold, foreign and invalid. The BillingHelper passed along is released on early exits, after a
 * single validation, or when the shared validation counter reaches zero.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.app.RedirectActivity
import com.dorderio.app.Screen
import com.dorderio.app.SignIn
import com.dorderio.app.activity.DowngradeActivity
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.model.ServerStatus
import com.dorderio.app.model.SessionEnd
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.Repository
import com.dorderio.app.sendCommand
import com.dorderio.app.utilities.editor.EditorWebViewer
import com.dorderio.app.utilities.test.feedback
import com.dorderio.businesscards.R
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.appPrefs
import com.dorderio.core.base.boolPref
import com.dorderio.core.base.formatResourceString
import com.dorderio.core.base.gson
import com.dorderio.core.base.intPref
import com.dorderio.core.base.longPref
import com.dorderio.core.base.putBoolPref
import com.dorderio.core.base.putStringPref
import com.dorderio.core.base.putStringSetPref
import com.dorderio.core.base.removePref
import com.dorderio.core.base.resourceString
import com.dorderio.core.base.stringPref
import com.dorderio.core.base.stringSetPref
import com.dorderio.core.base.userId
import com.dorderio.core.util.BaseEvent
import com.dorderio.core.util.UtilityActivity
import com.dorderio.core.util.activityScope
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.asToolbarActivity
import com.dorderio.core.util.containsString
import com.dorderio.core.util.intentOf
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.okButton
import com.dorderio.core.util.reportError
import com.dorderio.core.util.safeDismiss
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.uiDispatcher
import com.google.gson.reflect.TypeToken
import de.greenrobot.event.EventBus
import dispatch.DispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Injected as a singleton, so pendingAccountHoldProduct and the hooks act on one instance for the
 * whole app. The repository and application scope serve work that must outlive a single activity,
 * such as logout and the company fetch.
 */
@javax.inject.Singleton
class SessionListener(
    private val repository: Repository,
    @javax.inject.Named("ApplicationScope") private val applicationScope: CoroutineScope,
    @javax.inject.Named("Dispatchers") private val dispatchers: DispatcherProvider
) : AppHooks.SessionListener2 {
    /**
     * The helpers here take the SessionListener instance as a parameter so restorePurchases can
     * hand control back to checkAccountHoldAndRemainingPurchases.
     */
    companion object {

        /**
         * Whether the account already reflects what the validated [purchase] grants.
         */
        private fun isPurchaseApplied(purchase: Purchase): Boolean {
            // The tier is chosen by the first matching SKU pattern. A purchase with any SKU
            // containing ".business." counts as applied once neither the company nor the seat is
            // locked, one containing ".pro." needs isProPlus, and anything else needs isPremium.
            if (purchase.skus.any { it.contains(".business.") })
                return !isCompanyLocked() && !isSeatLocked()
            if (purchase.skus.any { it.contains(".pro.") })
                return isProPlus()
            return isPremium()
        }

        /**
         * Decides whether a purchase still needs server validation. Purchases not in state 1 are
         * skipped, and those outside the restored subscriptions always qualify. Subscriptions
         * qualify only if they match the current business tier and are either unacknowledged,
         * deferred, or not yet reflected in the user's access. The last two cases also require a
         * signed-in user.
         */
        private fun shouldRevalidate(subscriptionsToRestore: List<Purchase>, isBusiness: Boolean, it: Purchase): Boolean {
            if (!PurchaseStates.isInState(1, it))
                return false
            if (!subscriptionsToRestore.contains(it))
                return true

            val itIsBusiness = it.skus.any { sku -> sku.contains(".business.") }

            if (itIsBusiness != isBusiness)
                return false
            if (!it.isAcknowledged)
                return true

            val orderId = it.orderId

            // The deferral flag is keyed per order, so order "A1" reads
            // "prefsKeyPurchaseValidationDeferredFor_A1". A purchase without an order ID can't be
            // deferred.
            if (orderId != null && appPrefs().boolPref("prefsKeyPurchaseValidationDeferredFor_$orderId"))
                return isUserSignedIn

            // For a business-tier check, missing access means the seat is locked. Otherwise it is
            // judged from the Pro Plus or Premium flags.
            val lacksAccess = if (isBusiness) isSeatLocked()
            else if (it.skus.any { sku -> sku.contains(".business.") }) !isProPlus()
            else !isPremium()

            if (!lacksAccess)
                return false

            return isUserSignedIn
        }

        /**
         * The counter lives in a one-element array so that several completion callbacks can share
         * and change it. Locking on the array keeps concurrent decrements from losing a count, and
         * billing is released when the count reaches exactly zero.
         */
        internal fun decrementAndFinish(validations: Array<Int>, billing: BillingHelper) {
            synchronized(validations) {
                validations[0]--

                if (validations[0] == 0) {
                    billing.release()
                }
            }
        }

        /**
         * Looks for one non-renewing purchase to report to the server as a cancellation. If none
         * is found, it offers a legacy cancellation dialog and then hands over to the account-hold
         * check.
         */
        private fun restorePurchases(
            activity: Activity,
            billing: BillingHelper,
            purchases: List<Purchase>,
            productDetails: List<SkuDetails>,
            listener: SessionListener,
            restoredPurchaseToken: String?,
            region: String?
        ) {
            try {
                // Without a store region, a live activity and a user ID, nothing is checked.
                if (region == null || activity.isDestroyed || userId == 0) return
                val upgrading = isBusinessUser()
                val subscriptionProductIds = Pricing.allSkus()
                val subscriptions = ArrayList<Purchase>()
                // A purchase counts as a subscription when any of its SKUs, mapped to the region,
                // is a known pricing SKU. The break adds each purchase at most once.
                for (p in purchases) {
                    val skus = p.skus
                    if (skus.isEmpty()) continue
                    for (productId in skus) {
                        val sku = regionalProductId(productId, region)
                        if (sku in subscriptionProductIds) {
                            subscriptions.add(p)
                            break
                        }
                    }
                }
                var revalidationCheck: Purchase? = null
                val prefs = usagePrefs()
                val accountHolds = prefs.stringSetPref("prefsKeyAccountHoldOrderIds").toMutableSet()
                val cancellations = prefs.stringSetPref("prefsKeyCancelledOrderIds").toMutableSet()
                // Picks the first purchase that has stopped renewing, has an order ID and is not
                // already recorded as cancelled. "credits.1.1".substringBeforeLast('.') is
                // "credits.1", so non-subscription lifetime and credit SKUs are skipped.
                // Subscriptions must match the user's current business tier.
                for (p in purchases) {
                    if (p.isAutoRenewing || p.orderId == null || p.orderId in cancellations) continue
                    if (p !in subscriptions) {
                        if (p.skus.any {
                                it.contains(".lifetime.") || it.startsWith("credits.1.1".substringBeforeLast('.'))
                            }
                        )
                            continue
                    } else {
                        val pIsBusiness = p.skus.any { it.contains(".business.") }

                        if (pIsBusiness != upgrading)
                            continue
                    }
                    revalidationCheck = p
                    break
                }

                val reCheck = revalidationCheck
                if (reCheck != null) {
                    // Product details are matched through the regional SKU, the same mapping used
                    // to classify subscriptions.
                    val reCheckSku = productDetails.firstOrNull { details ->
                        reCheck.skus.any { regionalProductId(it, region) == details.sku }
                    }

                    // The third argument is true for subscriptions and for any purchase that is
                    // neither lifetime nor credits.
                    processGooglePayment(
                        reCheck, reCheckSku, reCheck in subscriptions || reCheck.skus.none {
                            it.contains(".lifetime.") || it.startsWith("credits.1.1".substringBeforeLast('.'))
                        }
                    ) { result ->
                        handlePurchaseResult(
                            activity, reCheck, cancellations, accountHolds, prefs, listener, billing,
                            productDetails, purchases, subscriptions, restoredPurchaseToken, result
                        )
                    }
                } else {
                    val legacyPrefs = appPrefs()
                    // The legacy check runs only while its flag is set for a guest with Pro Plus.
                    // It looks for a purchase that is still renewing and already acknowledged.
                    val legacyCheck = legacyPrefs.boolPref("prefsKeyLegacyCheckCancellation") && isGuestUser() && isProPlus()
                    val possibleFailedCancellation = if (legacyCheck)
                        purchases.find {
                            it.isAutoRenewing && it.isAcknowledged
                        }
                    else
                        null

                    if (possibleFailedCancellation != null) {
                        val orderId = possibleFailedCancellation.orderId ?: "unknown"
                        Analytics.logEvent("Possible failed cancellation", mapOf("order_id" to orderId))

                        // Both buttons start with empty handlers. Real listeners are set on the
                        // shown dialog's buttons below, which replaces the dialog's default
                        // dismiss-on-click for those buttons.
                        val dialog = alertCompat(
                            activity,
                            R.string.in_case_you_tried_to_cancel_your_subscription_etc,
                            R.string.you_have_an_active_subscription
                        ) {
                            positiveButton(R.string.double_check) {}
                            negativeButton(R.string.contact_us) {}
                        }.showSafely()

                        if (dialog != null) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                                onRefundRequestClicked(activity, possibleFailedCancellation, dialog, legacyPrefs, it)
                            }
                            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setOnClickListener {
                                clearLegacyCheckFlagAndRefund(legacyPrefs, activity, possibleFailedCancellation, it)
                            }
                        }
                    } else if (legacyCheck)
                        legacyPrefs.putBoolPref("prefsKeyLegacyCheckCancellation", false)

                    // Either way this branch ends in the account-hold check, which passes the same
                    // sets along.
                    listener.checkAccountHoldAndRemainingPurchases(
                        billing, productDetails, purchases, subscriptions, accountHolds, cancellations,
                        restoredPurchaseToken, prefs, activity
                    )
                }
            } catch (t: Throwable) {
                // Coroutine cancellation is rethrown so it still propagates. Any other error is
                // logged and the restore ends quietly.
                if (t is CancellationException) throw t
                logThrowable(6, t)
            }
        }

        /**
         * Applies the server's answer for the purchase picked in restorePurchases, then continues
         * with the account-hold check unless a downgrade flow was started.
         */
        private fun handlePurchaseResult(
            activity: Activity,
            purchase: Purchase,
            cancellations: MutableSet<String>,
            accountHolds: MutableSet<String>,
            prefs: SharedPreferences,
            listener: SessionListener,
            billing: BillingHelper,
            productDetails: List<SkuDetails>,
            purchases: List<Purchase>,
            subscriptions: List<Purchase>,
            restoredPurchaseToken: String?,
            result: ApiResponse<*>?
        ) {
            // If the activity is gone or there is no signed-in or guest user, billing is released
            // and nothing else runs.
            if (activity.isDestroyed || userId <= 0 || !isUserSignedIn && !isGuestUser()) {
                billing.release()
                return
            }

            // A status below 300, or 402, is treated as confirming the cancellation on Play Store.
            // Each set is written back only if add or remove actually changed it.
            if (result != null && (result.status < 300 || result.status == 402)) {
                val purchaseIsBusiness = purchase.skus.any { it.contains(".business.") }
                Analytics.logEvent(
                    "${if (purchaseIsBusiness) "Business" else "Premium"} cancelled on Play Store",
                    mapOf("possible_account_hold" to "n")
                )
                val newlyCancelled = cancellations.add(purchaseId(purchase))
                val cancellationHandled = accountHolds.remove(purchaseId(purchase))

                if (newlyCancelled)
                    prefs.putStringSetPref("prefsKeyCancelledOrderIds", cancellations)
                if (cancellationHandled)
                    prefs.putStringSetPref("prefsKeyAccountHoldOrderIds", accountHolds)

                // Only the first time an order is recorded does the cancellation trigger
                // onPurchaseCancelled and the downgrade flow. Repeats fall through to the
                // account-hold check.
                if (newlyCancelled) {
                    onPurchaseCancelled() // Cancelled on Play Store

                    // If the cancellation is in response to an in-app cancellation request, just record it and move on…
                    if (appPrefs().stringSetPref("prefsKeyOrderIdsPendingCancellation").contains(purchaseId(purchase)))
                        prefs.putBoolPref("prefsKeyCancelledInApp", true)
                    else {
                        activity.startActivity(
                            intentOf(
                                activity,
                                DowngradeActivity::class.java,
                                "argFromInApp" to false,
                                "item" to purchase.skus.firstOrNull(),
                                "PURCHASES_TO_REPLACE" to gson.toJson(
                                    listOf(purchase),
                                    object : TypeToken<List<Purchase>>() {}.type
                                )
                            )
                        )
                    }

                    return
                }
            } else if (result?.status == 409) {
                prefs.putStringSetPref(
                    "prefsKeyForeignOrderIds",
                    prefs.stringSetPref("prefsKeyForeignOrderIds") + purchaseId(purchase)
                )
            } else if (result?.status == 400) {
                appPrefs().putStringSetPref(
                    "prefsKeyInvalidOrderIds",
                    appPrefs().stringSetPref("prefsKeyInvalidOrderIds") + purchaseId(purchase)
                )
            } else if (result != null) {
                // Other non-null statuses are only reported. A null result records nothing.
                reportError(Exception("processGooglePayment failed for " + purchase.orderId + ", status: " + result.status))
            }

            listener.checkAccountHoldAndRemainingPurchases(
                billing, productDetails, purchases, subscriptions, accountHolds, cancellations,
                restoredPurchaseToken, prefs, activity
            )
        }

        /**
         * Completes the single-purchase validation path, so billing is released before the result
         * is read. A success refreshes the user, with isPurchaseApplied passed as the condition,
         * and a 400 marks the order invalid.
         */
        private fun onPurchaseValidated(
            billing: BillingHelper,
            activity: Activity,
            invalidOrderIds: MutableSet<String>,
            purchase: Purchase,
            result: ApiResponse<*>?
        ) {
            billing.release()

            if (result != null && result.status < 300)
                activity.refreshUserIf({ isPurchaseApplied(purchase) }) {
                    Analytics.track("Account hold restored")
                }
            else if (result != null && result.status == 400) {
                invalidOrderIds.add(purchaseId(purchase))
                appPrefs().putStringSetPref("prefsKeyInvalidOrderIds", invalidOrderIds)
            }
        }

        private fun clearLegacyCheckFlag(prefs: SharedPreferences) {
            prefs.putBoolPref("prefsKeyLegacyCheckCancellation", false)
        }

        /**
         * Handles the dialog's contact button: it clears the legacy flag and opens purchase
         * support with a screenshot. When the purchase has no order ID, the order ID is sent as
         * "unknown".
         */
        private fun clearLegacyCheckFlagAndRefund(
            prefs: SharedPreferences,
            activity: Activity,
            purchase: Purchase,
            view: View
        ) {
            clearLegacyCheckFlag(prefs)
            activity.contactSupport(Support.PURCHASE, true, screenshot = true) { joData ->
                joData.put("reason", "refund_failed_cancellation").put("order_id", purchase.orderId ?: "unknown")
            }
        }

        /**
         * Handles the dialog's double-check button. The first click relabels the button and opens
         * the store page for the first SKU, and the flag is cleared from that callback. The next
         * click only dismisses the dialog.
         */
        private fun onRefundRequestClicked(
            activity: Activity,
            purchase: Purchase,
            dialog: AlertDialog,
            prefs: SharedPreferences,
            view: View
        ) {
            (view as TextView).setText(R.string.action_accept)
            view.setOnClickListener { dialog.safeDismiss() }
            activity.openSubscriptionInStore(purchase.skus.first()) {
                clearLegacyCheckFlag(prefs)
            }
        }
    }

    /**
     * Stored in the usage preferences but read as null whenever no user is signed in. Assigning
     * null removes the key instead of storing an empty value.
     */
    var pendingAccountHoldProduct: String?
        get() = if (isUserSignedIn) usagePrefs().getString("prefsKeyPendingAccountHoldProduct", null) else null
        set(value) {
            if (value != null)
                usagePrefs().putStringPref("prefsKeyPendingAccountHoldProduct", value)
            else
                usagePrefs().removePref("prefsKeyPendingAccountHoldProduct")
        }

    /**
     * Receives the app's base events with the activity they occurred in.
     */
    override fun onEvent(event: BaseEvent, activity: Activity) {
        // Limited offer
        if (event is SessionEnd && event.toBackground && event.lastActivityHashCode == activity.hashCode()
            && activity !is EditorActivity && usagePrefs().intPref("prefsKeyLimitedOfferRepeat") == 0
        ) {
            activity.showLimitedOffer()
            return
        }

        // LimitedOffer events are shown only for a user with a positive ID.
        if (event is LimitedOffer && userId > 0) {
            activity.showLimitedOffer(event, fromColdStart = true)
        } else if (event is ServerStatus) {
            // Server status alerts appear only on a toolbar activity the user can see.
            val toolbarActivity = activity.asToolbarActivity()
            if (toolbarActivity == null || !toolbarActivity.isVisibleToUser)
                return

            // Each status ID gets its own flag key, so every distinct status is shown at most
            // once. The flag is saved only when showCompat returns a dialog, so an alert that
            // fails to show can appear again later.
            val key = "prefsKeyShownServerStatusMessageFor_" + event.id
            val prefs = usagePrefs()

            if (!prefs.boolPref(key)) {
                val title = resourceString(R.string.attention)
                val message = event.message ?: (
                        resourceString(R.string.our_servers_are_experiencing_difficulties_at_the_moment) + "\n" +
                                formatResourceString(
                                    R.string.please_try_again_later_or_contact_support_at_s,
                                    resourceString(R.string.support_at_app_com)
                                )
                        )
                val result = alertCompat(activity, message, title) {
                    okButton {}

                    // Only a 503 status gets a button that contacts support, with the status check
                    // reason attached.
                    if (event.code == 503) {
                        neutralButton(formatResourceString(R.string.contact_s, AppConfig.supportEmail())) {
                            activity.contactSupport { joData ->
                                joData.put("reason", "server_downtime")
                                joData.put("server_status_check_reason", event.checkReason)
                            }
                        }
                    }
                }

                if (result.showCompat(neutralButtonTestKey = feedback.button.contact.key) != null)
                    usagePrefs().putBoolPref(key, true)
            }
        }
    }

    /**
     * Runs when a session begins with the first activity shown. fromBackground marks a resume, and
     * deferred skips the session-start check and the schedule fetch.
     */
    override fun onSessionStart(firstActivity: Activity, fromBackground: Boolean, deferred: Boolean) {
        FirestarterK.start()

        Session.start(firstActivity.applicationContext)

        if (fromBackground) {
            Analytics.sessionResumed()

            // On resume, a pending dynamic link is forwarded to RedirectActivity, except from
            // utility activities.
            if (firstActivity !is UtilityActivity) {
                (firstActivity as? ComponentActivity)?.getDynamicLink { uri ->
                    if (uri != null)
                        firstActivity.startActivity(intentOf(firstActivity, RedirectActivity::class.java).setData(uri))
                }
            }
        }

        val user = firstActivity is LandingActivity

        if (!user || !isUserSignedIn && !isGuestUser())
            applicationScope.launch(dispatchers.io) {
                repository.logout("session resume")
            }

        // Everything below needs a signed-in or guest user.
        if (!isUserSignedIn && !isGuestUser())
            return

        val companyId = appPrefs().getString("prefsKeyReferrerUnlockFeatureViaFluer", null)
        val fluerScheme = appPrefs().getString("prefsKeyReferrerUnlockViaFluerFromScheme", null)

        // The referrer unlock needs both stored values. It is handled once and then both keys are
        // removed.
        if (companyId != null && fluerScheme != null) {
            with(firstActivity) {
                handleReferrer(companyId, fluerScheme)
            }

            appPrefs().removePref("prefsKeyReferrerUnlockFeatureViaFluer")
            appPrefs().removePref("prefsKeyReferrerUnlockViaFluerFromScheme")
        }

        val id = pendingAccountHoldProduct
        // A purchase check is needed for non-business users, or for users with Android order IDs
        // and a business subscription SKU. It is skipped on screens that handle purchases or
        // sign-in themselves.
        val mustSwitchToPaidTier = (!isBusinessUser()
                || androidOrderIds().isNotEmpty() && subscriptionSkus().any { it.contains(".business.") })
                && firstActivity !is DowngradeActivity
                && firstActivity !is SignIn && firstActivity !is Iab && firstActivity !is UtilityActivity

        // A pending account-hold warning takes priority over the purchase check. The pending
        // product is cleared only when the warning was actually shown.
        if (id != null) {
            if (firstActivity.showAccountHoldWarning(id) != null)
                pendingAccountHoldProduct = null
        } else if (mustSwitchToPaidTier) {
            firstActivity.activityScope().launch {
                SessionStartPurchaseCheck(firstActivity, this@SessionListener).run()
            }
        }

        if (isBusinessUser()) {
            val appContext = firstActivity.applicationContext

            applicationScope.launchSafely {
                // The lock state is captured before the company fetch, so a team join is requested
                // only when that fetch unlocks the account.
                val wasLocked = isCompanyLocked() || isSeatLocked()

                repository.fetchCompany()

                if (wasLocked && !isCompanyLocked() && !isSeatLocked())
                    appContext.requestProAccountToJoinTeam()
            }
        }

        // The signed-in state is read once here and reused for the session check, push
        // registration and schedule fetch.
        val user2 = isUserSignedIn

        if (!deferred) {
            firstActivity.activityScope().launch(uiDispatcher) {
                with(firstActivity) {
                    checkSessionStart(this, user2)
                }
            }
        }

        if (user2)
            sendCommand("cmdRegisterPushSubscription")

        LimitedOffer.refresh()

        // Outside LandingActivity, the editor and utility screens, a limited offer is shown at
        // session start.
        if (!user && firstActivity !is EditorActivity && firstActivity !is UtilityActivity)
            firstActivity.showLimitedOffer()

        // The schedule is loaded once per process, while Cache.sessions is still null.
        if (!deferred && user2 && Cache.sessions == null && isSchedulerEnabled) {
            firstActivity.fetchScheduledPosts { schedule ->
                if (schedule != null) {
                    val sorted = schedule.toMutableList()
                    // Each entry is sorted by its earliest time, and entries without times sort
                    // first because minOrNull gives null. For times {5, 2} the key is 2.
                    sorted.sortBy { it.times.minOrNull() }

                    Cache.sessions = sorted
                    getPaginationData(Screen.SCHEDULE.title).setRefreshTime(System.currentTimeMillis())
                }
            }
        }
    }

    /**
     * A pending account-hold warning is shown on the next screen that has an activity. Otherwise
     * the screen is matched against the limited-offer triggers from push data.
     */
    override fun onScreen(name: String, activity: Activity?) {
        val id = pendingAccountHoldProduct

        if (id != null) {
            if (activity != null && activity.showAccountHoldWarning(id) != null) {
                pendingAccountHoldProduct = null
            }
        } else {
            Dorderio.pushData?.optJSONObject("pricing")?.optJSONArray("limited_offer_triggers_android")?.let {
                // A trigger matches either the bare screen name or "ActivityClass#name". For
                // activity com.example.MainActivity on screen "settings", that is
                // "com.example.MainActivity#settings".
                if (it.containsString(name) || activity != null
                    && name != activity.javaClass.name
                    && it.containsString(activity.javaClass.name + "#" + name)
                ) {
                    activity.showLimitedOffer()
                }
            }
        }
    }

    override fun onActivityVisible(activity: Activity) {
        // Runs whenever an activity becomes visible. It syncs cookies, schedules the editor
        // liveness command and prepares the editor web viewer.
        activity.syncCookies()

        Dorderio.sessionStarted = false

        BusEvent("cmdEditorCheckAlive").postDelayed()

        if (!Dorderio.sessionStarted)
            EditorWebViewer.prepare(activity)
    }

    /**
     * Stops the session, schedules cancellation of push registration and posts SessionEnd with the
     * last activity's hash. That is the value onEvent compares to choose where to show a limited
     * offer.
     */
    override fun onSessionEnd(lastActivityHashCode: Int, context: Context, toBackground: Boolean) {
        Session.stop(context)

        BusEvent("cmdCancelPushRegistration").postDelayed()

        EventBus.getDefault().post(SessionEnd(lastActivityHashCode, toBackground))
    }

    /**
     * Finds orders that are on account hold or have disappeared and revalidates or cancels them.
     * It returns null on success or the throwable it caught and logged.
     */
    fun checkAccountHoldAndRemainingPurchases(
        iab: BillingHelper,
        productDetails: List<SkuDetails>,
        purchases: List<Purchase>,
        subscriptions: List<Purchase>,
        accountHoldOrderIds: MutableSet<String>,
        cancelledOrderIds: MutableSet<String>,
        restoredPurchaseToken: String?,
        userPrefs: SharedPreferences,
        activity: Activity
    ): Throwable? = try {
        val upgrading = isBusinessUser()
        val abandonedPaymentIds = appPrefs().stringSetPref("prefsKeyInvalidOrderIds").toMutableSet()
        // Orders worth retrying are the known order IDs minus those on hold, cancelled, foreign or
        // invalid. For known {A,B,C,D}, hold {A}, cancelled {B} and invalid {D}, only C remains.
        val retryPurchaseIds = userPrefs.stringSetPref("prefsKeyOrderIds") - accountHoldOrderIds - cancelledOrderIds -
                userPrefs.stringSetPref("prefsKeyForeignOrderIds") - abandonedPaymentIds

        var revalidationCheck: Purchase? = null
        // Because && binds tighter than ||, a purchase is skipped when it matches neither the
        // restored token nor an account-hold order, or when it is not in state 1. Kept purchases
        // must also match the current business tier.
        for (p in purchases) {
            if (p.purchaseToken != restoredPurchaseToken && p.orderId !in accountHoldOrderIds
                || !PurchaseStates.isInState(1, p)
            ) continue

            val hasBusiness = p.skus.any { it.contains(".business.") }

            if (hasBusiness != upgrading) continue
            revalidationCheck = p
            break
        }

        // An expiration of 0 means none is stored, and the cancellation check below then does not
        // run.
        val expires = userPrefs.longPref("prefsKeySubscriptionExpiration")

        val restoredPurchase = revalidationCheck
        if (restoredPurchase != null) {
            val details = productDetails.firstOrNull { sku ->
                restoredPurchase.skus.any { it == sku.sku }
            }

            processGooglePayment(restoredPurchase, details, true) { result ->
                onPurchaseValidated(iab, activity, abandonedPaymentIds, restoredPurchase, result)
            }
        } else {
            var downgradeStarted = false

            if (0L < expires && expires < System.currentTimeMillis()) {
                // Once the subscription expired, a known order ID missing from the current purchases counts as cancelled
                val restoredId = retryPurchaseIds.find { orderId ->
                    purchases.none { it.orderId == orderId }
                }

                // Only the first known order missing from Play is handled. Its tier comes from the
                // product stored under prefsKeyProductFor_ plus the order ID, and billing is
                // released first.
                if (restoredId != null) {
                    iab.release()

                    val wasBusiness = appPrefs().stringPref("prefsKeyProductFor_$restoredId").contains(".business.")

                    if (wasBusiness == upgrading) {
                        Analytics.logEvent(
                            "${if (wasBusiness) "Business" else "Premium"} cancelled on Play Store",
                            mapOf("possible_account_hold" to "y")
                        )

                        cancelledOrderIds.add(restoredId)
                        accountHoldOrderIds.remove(restoredId)

                        userPrefs.putStringSetPref("prefsKeyCancelledOrderIds", cancelledOrderIds)
                        userPrefs.putStringSetPref("prefsKeyAccountHoldOrderIds", accountHoldOrderIds)

                        // The downgrade screen opens only when the cancellation was not started in
                        // the app. It also suppresses the revalidation batch below.
                        if (!userPrefs.boolPref("prefsKeyCancelledInApp")) {
                            activity.startActivity(intentOf(activity, DowngradeActivity::class.java, "argFromInApp" to false))
                            downgradeStarted = true
                        }
                    }
                }
            }

            if (!downgradeStarted) {
                // Purchases that still need to be validated with the server
                val possibleAccountHolds = purchases.asSequence().filter {
                    shouldRevalidate(
                        subscriptions,
                        upgrading,
                        it
                    )
                }
                // The counter is primed one above the number of purchases and decremented at once.
                // With 2 purchases it goes 3 to 2, and each completion lowers it until billing is
                // released at 0. With none it goes from 1 to 0 and releases billing immediately.
                val pendingValidations = possibleAccountHolds.count() + 1
                val validations = arrayOf(pendingValidations)
                decrementAndFinish(validations, iab)

                // Read and written from coroutines on Dorderio.appScope, so this flag only limits
                // repeat refreshes and is not a strict once-only guarantee.
                var paymentsRecovered = false

                if (pendingValidations > 1) {
                    for (purchase in possibleAccountHolds) {
                        val subscription = purchase in subscriptions || purchase.skus.none {
                            it.contains(".lifetime.") || it.startsWith("credits.1.1".substringBeforeLast('.'))
                        }

                        // A purchase whose order ID equals Dorderio.appChannel is not validated
                        // here. The channel is cleared and its count is still decremented.
                        if (purchase.orderId == Dorderio.appChannel) {
                            Dorderio.appChannel = null
                            decrementAndFinish(validations, iab)
                            continue
                        }

                        // Each validation runs in the app scope so it can outlive the activity.
                        // Every callback decrements the counter, whether it succeeded or not.
                        Dorderio.appScope.launch {
                            val details = productDetails.firstOrNull { sku ->
                                purchase.skus.any { it == sku.sku }
                            }

                            processGooglePayment(purchase, details, subscription) { result ->
                                if (result != null && result.status < 300 && !paymentsRecovered) {
                                    paymentsRecovered = true
                                    activity.refreshUserIf({ isPurchaseApplied(purchase) }) {
                                        Analytics.track("Account hold restored")
                                    }
                                }

                                decrementAndFinish(validations, iab)
                            }
                        }
                    }
                } else if (isGuestUser() && isProPlus()) {
                    // With nothing to revalidate, a guest loses the stored Pro Plus flag when no
                    // purchase is both acknowledged and in purchaseState 1.
                    if (purchases.none {
                            it.isAcknowledged && it.purchaseState == 1
                        })
                        appPrefs().removePref("prefsKeyProPlus")
                }
            }
        }

        // This cleanup only runs with the company feature on and when the given preferences are
        // the usage store. For account orders {A,B,C}, cancelled {A} and B still renewing, C is
        // added to cancelled and removed from the holds.
        if (isCompanyFeatureEnabled && userPrefs == usagePrefs()) {
            // Account order IDs that are neither known as cancelled nor still renewing here count as cancelled
            val staleOrderIds = androidOrderIds() - cancelledOrderIds -
                    purchases.filter { it.isAutoRenewing }.map { purchaseId(it) }.toSet()
            userPrefs.putStringSetPref("prefsKeyCancelledOrderIds", cancelledOrderIds + staleOrderIds)
            userPrefs.putStringSetPref("prefsKeyAccountHoldOrderIds", accountHoldOrderIds - staleOrderIds)
        }

        null
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logThrowable(6, t)
        t
    }

    /**
     * Resolves the store region and then runs the restore flow. A null region makes
     * restorePurchases return without doing anything.
     */
    fun restorePurchasesForToken(
        iab: BillingHelper,
        productDetails: List<SkuDetails>,
        purchases: List<Purchase>,
        restoredPurchaseToken: String?,
        activity: Activity
    ) {
        activity.withStoreRegion { region ->
            restorePurchases(
                activity,
                iab,
                purchases,
                productDetails,
                this@SessionListener,
                restoredPurchaseToken,
                region
            )
        }
    }
}
