/*
 * Gson type token for Any, so parsed JSON becomes plain maps, lists, strings, numbers and
 * booleans.
 */
package com.dorderio.app.fragments.template

import com.google.gson.reflect.TypeToken

class AnyTypeToken : TypeToken<Any>()
