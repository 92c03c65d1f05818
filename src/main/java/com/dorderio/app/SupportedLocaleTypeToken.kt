/*
 * Gson type token that captures the generic type Set<String> for deserialization.
 */
package com.dorderio.app

import com.google.gson.reflect.TypeToken

class SupportedLocaleTypeToken : TypeToken<Set<String>>()
