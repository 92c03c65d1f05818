/*
 * Gson type token that captures Any as a reflected generic type.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class AnyTypeToken : TypeToken<Any>()
