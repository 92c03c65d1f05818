/*
 * Gson type token that keeps the List<String> element type for parsing.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class StringListTypeToken2 : TypeToken<List<String>>()
