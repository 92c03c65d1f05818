package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * A named subclass keeps the JSONObject type argument available to Gson at runtime.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
