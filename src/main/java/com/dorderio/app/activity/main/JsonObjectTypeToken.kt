package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Gson type token for [JSONObject].
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
