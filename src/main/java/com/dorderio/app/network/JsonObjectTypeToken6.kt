/*
 * Gives Gson a TypeToken that resolves to org.json JSONObject at runtime.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectTypeToken6 : TypeToken<JSONObject>()
