package com.dorderio.app.jobs

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import android.view.View
import com.android.billingclient.api.ProxyBillingActivity
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.utilities.upgradeIntent
import com.dorderio.businesscards.R
import com.dorderio.core.util.intentOf
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer

/**
 * The store app's billing service for the tests: Play Billing (the real library) connects to it as on a device with the
 * store. It sells the products given (their store details), and the test user has bought nothing: every purchase
 * list is empty (unpaid). Only a test that installs it to complete a purchase gets one: the store's purchase screen
 * then buys what the app asks for ([completePurchase]).
 */
object TestPlayStore {
    private const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"
    private const val STORE = "com.android.vending"

    /** Installs the store with [products]: the (title, price in micros of USD) of each SKU it sells, else null. */
    fun install(products: (String) -> Pair<String, Long>?) = install(false, products)

    /** The same; with [completesPurchase] a purchase the app starts opens the store's purchase screen. */
    fun install(completesPurchase: Boolean, products: (String) -> Pair<String, Long>?) {
        val app = RuntimeEnvironment.getApplication()
        val service = ComponentName(STORE, "com.google.android.finsky.billing.iab.InAppBillingService")
        val info = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = service.packageName; name = service.className } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(STORE), info)
        shadowOf(app).setComponentNameAndServiceForBindService(service, Service(products, completesPurchase))
    }

    /**
     * The store's purchase screen, opened by Play Billing's [proxy] activity, completes the purchase: it returns the
     * purchase of the SKU it was opened for, as bought now, to the proxy, which hands it to the app. Play's records
     * (which the backend stand-in checks a receipt against) hold it.
     */
    fun completePurchase(proxy: Activity) {
        val request = shadowOf(proxy).lastIntentSenderRequest
        val screen = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
        val sku = screen.getStringExtra("sku")
        val purchase = JSONObject().put("orderId", "GPA.0000-0000-0000-00001").put("packageName", proxy.packageName)
            .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
            .put("purchaseToken", "token-$sku").put("autoRenewing", screen.getStringExtra("type") == "subs")
            .put("acknowledged", false).toString()
        BackendServer.playPurchase("token-$sku", sku)
        val result = Intent().putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "")
        shadowOf(proxy).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result)
    }

    /**
     * The user buys the yearly Pro plan as on a device with this store: a feature limited to Pro opens the upgrade
     * screen, the user taps the yearly plan once the plans are loaded, and the store's purchase screen, which Play
     * Billing opens through its proxy activity, completes the purchase. The upgrade screen, once it has closed (or after
     * ten seconds); the store's billing service, which Play Billing bound, is taken off the started services.
     */
    fun buyYearlyPlan(): UpgradeActivity {
        install(completesPurchase = true, proPlans)
        val app = RuntimeEnvironment.getApplication()
        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java, app.upgradeIntent("Upgrade")).setup().get()
        settle()
        upgrade.findViewById<View>(R.id.bUpgradeAnnually).performClick()
        val proxyIntent = shadowOf(app).nextStartedActivity
        check(proxyIntent.component?.className == ProxyBillingActivity::class.java.name) { "started $proxyIntent" }
        completePurchase(Robolectric.buildActivity(ProxyBillingActivity::class.java, proxyIntent).setup().get())
        for (i in 0 until 10) { settle(10); if (upgrade.isFinishing) break }
        generateSequence { shadowOf(app).nextStartedService }.toList()
        return upgrade
    }

    /**
     * The user buys a credit pack as on a device with this store: the credit packs screen, its Buy tapped inside the
     * window for the preselected pack (10 credits, which the server adds), and the store's purchase screen completing it.
     */
    fun buyCreditPack() {
        install(completesPurchase = true) { sku -> if (sku.startsWith("credits.")) "Pack $sku" to 2_990_000L else proPlans(sku) }
        val app = RuntimeEnvironment.getApplication()
        val packs = Robolectric.buildActivity(CreditPacksActivity::class.java, intentOf(app, CreditPacksActivity::class.java, "argReason" to "More credit")).setup().get()
        settle(30)
        packs.tapInReach(R.id.bBuyCredit)
        val proxyIntent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == ProxyBillingActivity::class.java.name }
        completePurchase(Robolectric.buildActivity(ProxyBillingActivity::class.java, proxyIntent).setup().get())
        settle(30)
        generateSequence { shadowOf(app).nextStartedActivity }.toList()
        generateSequence { shadowOf(app).nextStartedService }.toList()
    }

    private class Service(val products: (String) -> Pair<String, Long>?, val completesPurchase: Boolean) : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            reply?.writeNoException()
            when (code) {
                // isBillingSupported (with or without extra parameters), consume: OK
                1, 3, 5, 10 -> reply?.writeInt(0)
                // getSkuDetails (with or without extra parameters): the store details of the SKUs asked for
                2, 901 -> {
                    data.readInt(); data.readString(); val type = data.readString()
                    val asked = readBundle(data)?.getStringArrayList("ITEM_ID_LIST").orEmpty()
                    val details = ArrayList(asked.mapNotNull { sku -> products(sku)?.let { details(sku, type, it) } })
                    writeBundle(reply, Bundle().apply { putInt("RESPONSE_CODE", 0); putStringArrayList("DETAILS_LIST", details) })
                }
                // getBuyIntentExtraParams, for a test that completes a purchase: the store's purchase screen for the SKU
                8 -> if (completesPurchase) {
                    data.readInt(); data.readString(); val sku = data.readString(); val type = data.readString()
                    val screen = Intent("com.android.vending.billing.PURCHASE").setPackage(STORE).putExtra("sku", sku).putExtra("type", type)
                    val buyIntent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    writeBundle(reply, Bundle().apply { putInt("RESPONSE_CODE", 0); putParcelable("BUY_INTENT", buyIntent) })
                } else unpaid(reply)
                // Purchases and purchase history, and the rest: nothing bought
                else -> unpaid(reply)
            }
            return true
        }

        private fun unpaid(reply: Parcel?) = writeBundle(reply, Bundle().apply {
            putInt("RESPONSE_CODE", 0)
            putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList())
            putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList())
            putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList())
        })

        private fun details(sku: String, type: String?, product: Pair<String, Long>): String = JSONObject()
            .put("productId", sku).put("type", type ?: "inapp").put("title", product.first).put("name", product.first)
            .put("description", product.first).put("price", "$" + String.format(java.util.Locale.US, "%.2f", product.second / 1e6))
            .put("price_amount_micros", product.second).put("price_currency_code", "USD")
            .apply { if (type == "subs") put("subscriptionPeriod", if (sku.contains("year") || sku.contains("annual")) "P1Y" else "P1M") }
            .toString()

        private fun readBundle(data: Parcel): Bundle? = if (data.readInt() == 0) null else Bundle.CREATOR.createFromParcel(data)

        private fun writeBundle(reply: Parcel?, bundle: Bundle) {
            reply ?: return
            reply.writeInt(1)
            bundle.writeToParcel(reply, 0)
        }
    }
}
