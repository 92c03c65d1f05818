package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Passed to sendRequest only when JSONObject is not among allowedTypes.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
