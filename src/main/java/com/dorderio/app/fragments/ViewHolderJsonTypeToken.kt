/*
 * Gson type token for JSONObject that viewHolderApiCall passes when JSONObject isn't an allowed
 * type.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

class ViewHolderJsonTypeToken : TypeToken<JSONObject>()
