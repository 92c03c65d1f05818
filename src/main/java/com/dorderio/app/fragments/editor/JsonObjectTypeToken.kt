/*
 * Captures JSONObject as a full type that Gson can read at runtime despite generic erasure.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectTypeToken : TypeToken<JSONObject>()
