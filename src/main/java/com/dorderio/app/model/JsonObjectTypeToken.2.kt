package com.dorderio.app.model

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassing keeps the JSONObject type argument available to Gson at runtime.
 */
internal class JsonObjectTypeToken : TypeToken<JSONObject>()
