/*
 * Gson type token carrying a nullable list of nullable Address elements.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Address
import com.google.gson.reflect.TypeToken

class AddressListTypeToken : TypeToken<List<Address?>?>()
