package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONArray

/**
 * Named subclass that carries the JSONArray type for Gson.
 */
class JsonArrayTypeToken : TypeToken<JSONArray>()
