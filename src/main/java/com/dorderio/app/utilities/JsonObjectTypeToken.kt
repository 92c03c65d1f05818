/*
 * Subclassing TypeToken captures JSONObject as a generic type that Gson can read at runtime.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectTypeToken : TypeToken<JSONObject>()
