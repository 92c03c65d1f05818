/*
 * Declares a Gson type token for a nullable JSONObject.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectTypeToken: TypeToken<JSONObject?>()
