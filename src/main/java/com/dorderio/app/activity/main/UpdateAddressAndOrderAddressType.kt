/*
 * Gson type token that captures Address for deserializing responses into it.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Address
import com.google.gson.reflect.TypeToken

class UpdateAddressAndOrderAddressType : TypeToken<Address>() {
}
