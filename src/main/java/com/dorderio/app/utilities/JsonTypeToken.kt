/*
 * Captures JSONObject as a runtime Gson type by subclassing TypeToken.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonTypeToken : TypeToken<JSONObject>()
