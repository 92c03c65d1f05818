/*
 * Captures JSONObject as a Gson TypeToken so the type is available at runtime.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

internal class JsonObjectTypeTokenAlt : TypeToken<JSONObject>()
