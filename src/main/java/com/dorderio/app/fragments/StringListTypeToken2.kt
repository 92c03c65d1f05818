/*
 * A second Gson type token that captures List<String> for deserializing string lists.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class StringListTypeToken2 : TypeToken<List<String>>()
