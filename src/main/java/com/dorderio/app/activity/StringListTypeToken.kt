/*
 * Subclasses Gson's TypeToken so List<String> survives erasure and can be read at runtime.
 */
package com.dorderio.app.activity

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<List<String>>()
