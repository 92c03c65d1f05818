package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassing captures JSONObject as the type argument Gson reads at runtime.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
