package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassing keeps the JSONObject type argument at runtime so Gson can read it.
 */
private class JsonObjectTypeToken: TypeToken<JSONObject>()
