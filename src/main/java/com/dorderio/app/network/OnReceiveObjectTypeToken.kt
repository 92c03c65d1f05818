/*
 * Declares a Gson type token that captures the type Any.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class OnReceiveObjectTypeToken : TypeToken<Any>()
