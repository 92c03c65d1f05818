/*
 * Gives Gson a type token for org.json JSONArray, captured through subclassing.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

import org.json.JSONArray

class AvailableActionsArrayToken : TypeToken<JSONArray>()
