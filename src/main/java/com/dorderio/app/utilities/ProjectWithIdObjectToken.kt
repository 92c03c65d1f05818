/*
 * Gives Gson a type token for org.json JSONObject, captured through subclassing.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

class ProjectWithIdObjectToken : TypeToken<JSONObject>()
