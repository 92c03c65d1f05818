package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassed so the JSONObject type argument is kept at runtime for Gson.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
