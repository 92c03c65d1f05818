/*
 * Gson type token carrying a single nullable ShippingMethod for generic-aware parsing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ShippingMethod
import com.google.gson.reflect.TypeToken

class ShippingMethodTypeToken : TypeToken<ShippingMethod?>()
