/*
 * The TypeToken subclass keeps the ShippingMethod type argument readable by Gson at runtime.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ShippingMethod
import com.google.gson.reflect.TypeToken

class TypeTokenShippingMethod : TypeToken<ShippingMethod>()
