package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * A concrete subclass keeps JSONObject as the TypeToken's type argument, which an inline anonymous
 * use would otherwise have to spell out.
 */
class JsonObjectTypeToken : TypeToken<JSONObject>()
