/*
 * Gson TypeToken subclass carrying the JSONObject type, which removeFirestarterKRequest passes to
 * sendRequest.
 */
package com.dorderio.app.fragments.library

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectTypeToken : TypeToken<JSONObject>()
