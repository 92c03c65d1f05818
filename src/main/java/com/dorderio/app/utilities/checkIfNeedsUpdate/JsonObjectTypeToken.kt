package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * The subclass keeps the JSONObject type argument available at runtime for Gson, which type
 * erasure would otherwise lose.
 */
private class JsonObjectTypeToken : TypeToken<JSONObject>()
