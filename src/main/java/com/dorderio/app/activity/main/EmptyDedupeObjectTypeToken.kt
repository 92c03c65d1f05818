/*
 * Gson type token for parsing the empty-array fallback as an untyped value.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class EmptyDedupeObjectTypeToken : TypeToken<Any?>()
