/*
 * Gson type token for org.json JSONArray, which getAssets passes when allowedTypes lacks
 * JSONArray.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONArray

class JsonArrayToken : TypeToken<JSONArray>()
