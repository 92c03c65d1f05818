/*
 * Gson type token capturing List<Purchase>, so the element type survives erasure when Gson reads
 * or writes it.
 */
package com.dorderio.app.activity

import com.android.billingclient.api.Purchase
import com.google.gson.reflect.TypeToken

class PurchaseListTypeToken : TypeToken<List<Purchase>>()
