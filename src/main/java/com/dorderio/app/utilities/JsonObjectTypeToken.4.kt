package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassing keeps the JSONObject type argument available at runtime for Gson.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
