package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

import org.json.JSONArray

/**
 * Gson type token carrying the JSONArray type for deserialization.
 */
class JsonArrayTypeToken : TypeToken<JSONArray>()
