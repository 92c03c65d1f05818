package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * Gson needs a subclass instance to capture the JSONObject type parameter.
 */
private class JsonObjectTypeToken : TypeToken<JSONObject>()
