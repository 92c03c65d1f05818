/*
 * A Gson type token for JSONObject, which openScheduledPost passes as its response type.
 */
package com.dorderio.app

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectTypeToken: TypeToken<JSONObject>()
