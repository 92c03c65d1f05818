package com.dorderio.app

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Gson type token for JSONObject, letting the generic type survive erasure.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
