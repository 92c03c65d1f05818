/*
 * Gson TypeToken subclass capturing the nullable JSONObject type at runtime.
 */
package com.dorderio.app.fragments.tour

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectTypeToken : TypeToken<JSONObject?>()
