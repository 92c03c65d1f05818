/*
 * Gson type token that captures org.json JSONObject as a reflected generic type.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectToken : TypeToken<JSONObject>()
