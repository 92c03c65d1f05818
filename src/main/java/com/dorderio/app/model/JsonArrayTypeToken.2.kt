package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

import org.json.JSONArray

/**
 * Gson type token for JSONArray values.
 */
class JsonArrayTypeToken : TypeToken<JSONArray>()
