package com.dorderio.app

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * An anonymous subclass captures JSONObject as the type argument so Gson can read it at runtime.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
