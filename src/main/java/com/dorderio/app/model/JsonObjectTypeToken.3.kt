package com.dorderio.app.model

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassing keeps the nullable JSONObject type available when the request is parsed.
 */
class JsonObjectTypeToken : TypeToken<JSONObject? >()
