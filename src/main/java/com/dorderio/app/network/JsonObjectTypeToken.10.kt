package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Type token for requests whose body is read as a JSON object.
 */
internal class JsonObjectTypeToken : TypeToken<JSONObject>()
