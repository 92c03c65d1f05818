/*
 * Gson type token carrying a single nullable Address for generic-aware parsing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Address
import com.google.gson.reflect.TypeToken

class AddressTypeToken : TypeToken<Address?>()
