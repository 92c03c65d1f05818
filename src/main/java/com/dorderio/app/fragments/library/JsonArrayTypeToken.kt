/*
 * Gson TypeToken subclass whose supertype captures the JSONArray type at runtime.
 */
package com.dorderio.app.fragments.library

import com.google.gson.reflect.TypeToken
import org.json.JSONArray

class JsonArrayTypeToken : TypeToken<JSONArray>()
