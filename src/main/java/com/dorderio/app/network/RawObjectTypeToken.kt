/*
 * Gson type token for an untyped value, used for generic JSON parsing.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class RawObjectTypeToken : TypeToken<Any>()
