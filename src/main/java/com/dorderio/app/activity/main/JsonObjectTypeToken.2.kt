package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Gson type token so JSONObject can be named as a generic type when deserialising.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
