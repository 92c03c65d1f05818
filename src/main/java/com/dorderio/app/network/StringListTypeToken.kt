/*
 * Gson type token that captures List<String> so string lists deserialize with their element type.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<List<String>>()
