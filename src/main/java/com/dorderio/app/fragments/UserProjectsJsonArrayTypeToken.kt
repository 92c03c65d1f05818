/*
 * Gson type token capturing JSONArray, used when JSONArray isn't among allowedTypes.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken
import org.json.JSONArray

class UserProjectsJsonArrayTypeToken : TypeToken<JSONArray>()
