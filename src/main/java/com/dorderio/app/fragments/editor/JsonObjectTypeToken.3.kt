package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * Subclassing captures the generic type at runtime, which a plain TypeToken instance cannot do.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
