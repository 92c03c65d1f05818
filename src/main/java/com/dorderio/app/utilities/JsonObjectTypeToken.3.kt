package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * Subclassing captures JSONObject as a reified type that Gson can read despite erasure.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
