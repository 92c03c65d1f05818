/*
 * Gson type token that captures List<String> so string lists can be deserialized.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<List<String>>()
