/*
 * Gson type token that captures the JSONObject type for sendRequest.
 */
package com.dorderio.app.fragments.tour

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

internal class AddJsonObjectTypeToken : TypeToken<JSONObject>()
