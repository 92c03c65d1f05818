/*
 * Captures JSONObject as a Gson TypeToken subclass so the generic type survives at runtime.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectTypeToken2 : TypeToken<JSONObject>()
