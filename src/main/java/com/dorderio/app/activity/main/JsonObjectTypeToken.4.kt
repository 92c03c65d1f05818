package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Keeps the JSONObject type available at runtime for Gson.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
