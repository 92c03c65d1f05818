/*
 * Gson type token for Any, used to parse untyped JSON.
 */
package com.dorderio.app.network.ws

import com.google.gson.reflect.TypeToken

class ObjectTypeToken : TypeToken<Any>()
