/*
 * Gson type token that captures JSONObject as a generic type.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class SettingsActivityTypeToken : TypeToken<JSONObject>()
