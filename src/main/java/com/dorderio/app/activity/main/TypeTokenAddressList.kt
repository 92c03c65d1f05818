/*
 * The subclass keeps the full List<Address> type, element type included, visible to Gson at
 * runtime.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Address
import com.google.gson.reflect.TypeToken

class TypeTokenAddressList : TypeToken<List<Address>>()
