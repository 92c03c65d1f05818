/*
 * A Gson TypeToken subclass that captures JSONObject as its reified type argument.
 */
package com.dorderio.app.fragments.library

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

class JsonObjectTypeTokenThree : TypeToken<JSONObject>()
