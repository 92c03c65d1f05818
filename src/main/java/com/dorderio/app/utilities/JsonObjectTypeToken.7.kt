package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassed so the generic type JSONObject is kept for Gson at runtime.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
