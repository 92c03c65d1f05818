/*
 * Gson type token for Any, deserializing responses without a specific model class.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class UpdateAddressAndOrderAnyType : TypeToken<Any>() {

}
