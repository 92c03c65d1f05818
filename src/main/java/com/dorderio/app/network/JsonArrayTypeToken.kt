/*
 * Keeps JSONArray as a runtime type for Gson's TypeToken-based deserialization.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONArray

class JsonArrayTypeToken : TypeToken<JSONArray>()
