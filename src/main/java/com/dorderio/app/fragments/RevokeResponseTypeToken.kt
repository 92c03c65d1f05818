/*
 * Lets Gson resolve a nullable JSONObject type despite generic erasure.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

class RevokeResponseTypeToken : TypeToken<JSONObject?>()
