package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * Gson type token for a response whose top level is a JSONObject.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
