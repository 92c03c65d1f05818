/*
 * Subclassing TypeToken keeps the JSONObject type available to Gson at runtime.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class UpdateAddressAndOrderFirestarterKTypeToken : TypeToken<JSONObject>()
