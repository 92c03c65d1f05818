/*
 * Gson type token capturing JSONObject, so the type survives generic erasure.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JSONObjectTypeToken: TypeToken<JSONObject>()
