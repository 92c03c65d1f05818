package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Gives the request a Gson type for JSONObject when that class is not among the directly allowed
 * types.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
