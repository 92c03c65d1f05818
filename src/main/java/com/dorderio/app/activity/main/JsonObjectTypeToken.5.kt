package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * A concrete subclass keeps JSONObject as the generic type argument at runtime, so Gson can read
 * it.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
