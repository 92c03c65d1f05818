package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassing keeps JSONObject as the reified generic type, so Gson can read it at runtime despite
 * erasure.
 */
class JsonObjectTypeToken: TypeToken<JSONObject>()
