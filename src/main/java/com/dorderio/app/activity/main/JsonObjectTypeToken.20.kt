package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassing keeps JSONObject as the type argument for Gson at runtime.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
