package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Keeps the JSONObject type argument available at runtime for Gson.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
