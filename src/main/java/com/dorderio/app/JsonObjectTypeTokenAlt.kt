/*
 * Gson type token that captures JSONObject as the generic type to parse.
 */
package com.dorderio.app

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectTypeTokenAlt : TypeToken<JSONObject>()
