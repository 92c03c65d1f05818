package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Lets Gson resolve the generic type JSONObject at runtime.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
