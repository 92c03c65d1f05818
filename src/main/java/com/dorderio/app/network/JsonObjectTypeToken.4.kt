package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Captures JSONObject as a Gson type token, for requests whose type is not parsed without one.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
