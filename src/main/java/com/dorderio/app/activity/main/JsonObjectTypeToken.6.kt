package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Named subclass of the generic Gson type token for JSONObject.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
