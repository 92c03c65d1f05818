package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclass captures JSONObject as the generic type token.
 */
internal class JsonObjectTypeToken : TypeToken<JSONObject>()
