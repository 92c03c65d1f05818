package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * The subclass keeps JSONObject as its captured generic type for Gson.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
