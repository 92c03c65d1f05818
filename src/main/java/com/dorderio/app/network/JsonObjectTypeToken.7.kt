package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Gives Gson a TypeToken whose target type is JSONObject.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
