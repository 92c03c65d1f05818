package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassing keeps the generic JSONObject type available to Gson at runtime.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
