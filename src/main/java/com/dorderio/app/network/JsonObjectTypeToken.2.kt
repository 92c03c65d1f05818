package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Token for deserializing into an org.json JSONObject.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
