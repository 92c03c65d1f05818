/*
 * Gson TypeToken that captures JSONObject, used as a response type.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectResponseTypeToken : TypeToken<JSONObject>()
