/*
 * Captures the JSONObject type so Gson can deserialize into it.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JSONObjectTypeToken : TypeToken<JSONObject>()
