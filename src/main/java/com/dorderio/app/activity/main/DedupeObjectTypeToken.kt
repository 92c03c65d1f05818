/*
 * Gson type token for parsing JSON into an untyped, nullable value.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class DedupeObjectTypeToken : TypeToken<Any?>()
