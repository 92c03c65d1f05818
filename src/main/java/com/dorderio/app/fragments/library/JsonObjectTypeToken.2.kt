package com.dorderio.app.fragments.library

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Keeps JSONObject as a generic type argument for TypeToken-based parsing.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
