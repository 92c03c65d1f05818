/*
 * Subclassing TypeToken lets Gson see JSONArray as the target type.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import org.json.JSONArray

class JsonArrayTypeToken : TypeToken<JSONArray>()
