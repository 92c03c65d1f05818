package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassing keeps JSONObject as the generic type Gson needs at runtime.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
