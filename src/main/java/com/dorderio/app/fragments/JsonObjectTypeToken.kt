/*
 * Declares a concrete Gson TypeToken that captures the JSONObject type.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectTypeToken : TypeToken<JSONObject>()
