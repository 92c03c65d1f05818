/*
 * Declares a Gson type token for JSONObject, private to this file.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

private class DuplicateProjectJsonObjectTypeToken : TypeToken<JSONObject>()
