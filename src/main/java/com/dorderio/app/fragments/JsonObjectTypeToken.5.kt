package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Gson type token for JSONObject, used when the API lacks direct parsing.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
