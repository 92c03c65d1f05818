/*
 * Declares another Gson type token that also captures the type Any.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class UntypedObjectTypeToken : TypeToken<Any>()
