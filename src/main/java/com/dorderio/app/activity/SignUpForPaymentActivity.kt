/*
 * Completes a purchase for a user who is not signed in. It rebuilds the Purchase from intent
 * extras, connects billing, then passes the purchase to ensureAccount with "Guest". In
 * ensureAccount's callback, a subscription is acknowledged and anything else is consumed, and the
 * billing helper is released after each call. The activity closes on missing extras, an existing
 * sign-in, a failed connection, a null return from ensureAccount, or a 1122 result arriving while
 * signed in.
 */
package com.dorderio.app.activity

import android.content.Intent
import android.os.Bundle
import com.android.billingclient.api.Purchase
import com.dorderio.app.utilities.BillingHelper
import com.dorderio.app.utilities.BillingResults
import com.dorderio.app.utilities.ensureAccount
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.Tagged
import com.dorderio.core.util.ensureNotificationChannel

class SignUpForPaymentActivity : ToolbarActivity(), Tagged {

    override val contentLayoutId: Int = R.layout.activity_container_no_toolbar

    private val billingHelper = BillingHelper()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1122 && isSignedIn())
            finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.create_account)

        val purchaseJson = intent.getStringExtra("argPurchase")
        val signature = intent.getStringExtra("argPurchaseSignature")

        if (purchaseJson == null || signature == null || isSignedIn())
            finish()
        else {
            ensureNotificationChannel()
            val purchase = Purchase(purchaseJson, signature)
            // The || short-circuits, so ensureAccount runs only after a successful connection;
            // either a failed connection or its null return leads to finish().
            billingHelper.startConnection(this) { connectionResult ->
                if (!BillingResults.isSuccessful(connectionResult) || ensureAccount(purchase, "Guest") { _ ->
                        if (intent.getBooleanExtra("argPurchaseIsSubscription", false)) {
                            billingHelper.acknowledgePurchase(purchase) {
                                BillingResults.logAcknowledged(it)
                                // Release happens as soon as the billing call completes, and
                                // onDestroy releases again.
                                billingHelper.release()
                            }
                        } else {
                            billingHelper.consumePurchase(purchase) { result, _ ->
                                BillingResults.logConsumed(result)
                                billingHelper.release()
                            }
                        }
                    } == null)
                    finish()
            }
        }
    }

    override fun onDestroy() {
        // This also runs when the activity closes before any billing callback has released the
        // helper.
        billingHelper.release()
        super.onDestroy()
    }
}
