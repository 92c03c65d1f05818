/*
 * Gson type token that captures JSONArray for single template requests.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

import org.json.JSONArray

class FetchTemplatesJsonArrayToken : TypeToken<JSONArray>()
