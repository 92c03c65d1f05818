package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * A concrete subclass keeps the JSONObject type argument available to Gson at runtime.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
