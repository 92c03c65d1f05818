/*
 * Gson type token naming the org.json JSONArray class as its target type.
 */
package com.dorderio.app.fragments.template

import com.google.gson.reflect.TypeToken
import org.json.JSONArray

private val refreshJsonArrayTypeToken = object : TypeToken<JSONArray>() {}
