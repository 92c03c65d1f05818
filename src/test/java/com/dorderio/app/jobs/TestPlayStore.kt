package com.dorderio.app.jobs

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The store app's billing service for the tests: Play Billing (the real library) connects to it as on a device with the
 * store. It sells the products given (their store details), and the test user has bought nothing: every purchase
 * list is empty (unpaid).
 */
object TestPlayStore {
    private const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"
    private const val STORE = "com.android.vending"

    /** Installs the store with [products]: the (title, price in micros of USD) of each SKU it sells, else null. */
    fun install(products: (String) -> Pair<String, Long>?) {
        val app = RuntimeEnvironment.getApplication()
        val service = ComponentName(STORE, "com.google.android.finsky.billing.iab.InAppBillingService")
        val info = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = service.packageName; name = service.className } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(STORE), info)
        shadowOf(app).setComponentNameAndServiceForBindService(service, Service(products))
    }

    private class Service(val products: (String) -> Pair<String, Long>?) : Binder() {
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
                // Purchases and purchase history, and the rest: nothing bought
                else -> writeBundle(reply, Bundle().apply {
                    putInt("RESPONSE_CODE", 0)
                    putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList())
                    putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList())
                    putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList())
                })
            }
            return true
        }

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
