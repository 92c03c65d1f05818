package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Carries the generic JSONObject type to Gson, which erasure would otherwise lose.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
