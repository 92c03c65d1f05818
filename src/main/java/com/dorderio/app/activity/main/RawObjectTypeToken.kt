/*
 * Gson type token that captures the non-null Any type.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class RawObjectTypeToken : TypeToken<Any>()
