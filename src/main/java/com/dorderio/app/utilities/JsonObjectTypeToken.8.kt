package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassing keeps JSONObject as the generic type at runtime, so Gson can read it.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
