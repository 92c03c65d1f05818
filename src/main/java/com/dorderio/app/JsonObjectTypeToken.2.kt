package com.dorderio.app

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassed so Gson can capture JSONObject as a reified type.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
