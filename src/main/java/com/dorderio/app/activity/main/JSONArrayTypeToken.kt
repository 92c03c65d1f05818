/*
 * Gson type token capturing JSONArray, so the type survives generic erasure.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONArray

class JSONArrayTypeToken: TypeToken<JSONArray>()
