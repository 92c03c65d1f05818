package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassing captures JSONObject as the generic type for Gson.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
