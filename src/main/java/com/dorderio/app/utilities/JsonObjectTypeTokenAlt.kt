/*
 * Captures JSONObject as a Gson TypeToken type for deserialization.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectTypeTokenAlt : TypeToken<JSONObject>()
