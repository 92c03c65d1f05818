package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassed anonymously so Gson keeps the JSONObject type argument at runtime.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
