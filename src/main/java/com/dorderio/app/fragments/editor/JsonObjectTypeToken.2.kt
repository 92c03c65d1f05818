package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Carries the JSONObject type for Gson through generic type erasure.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
