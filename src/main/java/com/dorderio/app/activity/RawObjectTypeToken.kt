/*
 * Subclasses Gson's TypeToken so the type Object can be read at runtime.
 */
package com.dorderio.app.activity

import com.google.gson.reflect.TypeToken

class RawObjectTypeToken : TypeToken<Object>()
