/*
 * A Gson type token that captures JSONObject as its generic type.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectToken : TypeToken<JSONObject>()
