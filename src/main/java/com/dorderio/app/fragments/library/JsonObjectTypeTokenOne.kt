/*
 * Subclassing Gson's TypeToken keeps JSONObject readable as a runtime type argument.
 */
package com.dorderio.app.fragments.library

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

class JsonObjectTypeTokenOne : TypeToken<JSONObject>()
