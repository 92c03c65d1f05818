/*
 * Gson type token for org.json JSONObject, the same captured type as JsonObjectToken.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class ImageJsonObjectToken : TypeToken<JSONObject>()
