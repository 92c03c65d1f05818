/*
 * Gson type token that captures JSONObject as a concrete type at runtime.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

class DropJsonTypeToken : TypeToken<JSONObject>()
