/*
 * Gson type token for turning the JSON languages array into a string set.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class SupportedLanguagesTypeToken : TypeToken<Set<String>>()
