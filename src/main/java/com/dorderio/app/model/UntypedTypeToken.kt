/*
 * Subclasses Gson's TypeToken to capture Any for untyped JSON parsing.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class UntypedTypeToken : TypeToken<Any>()
