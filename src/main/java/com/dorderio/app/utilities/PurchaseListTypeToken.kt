/*
 * Captures the generic type List<Purchase> so that Gson can deserialize a purchase list.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.google.gson.reflect.TypeToken

class PurchaseListTypeToken : TypeToken<List<Purchase>>()
