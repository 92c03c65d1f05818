/*
 * A Gson type token for List<String>, so the element type is kept at runtime.
 */
package com.dorderio.app

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<List<String>>()
