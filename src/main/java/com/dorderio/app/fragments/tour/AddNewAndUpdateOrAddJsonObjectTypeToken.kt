/*
 * Gson type token that captures the JSONObject type for reflection.
 */
package com.dorderio.app.fragments.tour

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

internal class AddNewAndUpdateOrAddJsonObjectTypeToken : TypeToken<JSONObject>()
