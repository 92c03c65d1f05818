package com.dorderio.app.model

import com.google.gson.reflect.TypeToken
import org.json.JSONArray

/**
 * Subclassing keeps the JSONArray type argument available to Gson at runtime.
 */
class JsonArrayTypeToken : TypeToken<JSONArray>()
