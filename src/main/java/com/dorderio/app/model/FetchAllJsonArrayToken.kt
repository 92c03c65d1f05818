/*
 * Gson type token that captures JSONArray for batch template responses.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

import org.json.JSONArray

class FetchAllJsonArrayToken : TypeToken<JSONArray>()
