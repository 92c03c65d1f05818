package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Concrete subclass so Gson can capture JSONObject as the generic type at runtime.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>() { }
