package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassing TypeToken lets Gson read JSONObject as the generic type argument of this subclass.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
