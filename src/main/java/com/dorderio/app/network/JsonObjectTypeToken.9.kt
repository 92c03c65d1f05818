package com.dorderio.app.network

/**
 * Gson type token carrying the JSONObject type, so it is kept at runtime for deserialization.
 */
class JsonObjectTypeToken : com.google.gson.reflect.TypeToken<org.json.JSONObject>()
