/*
 * A Gson type token capturing JSONObject, the same type as JsonObjectListTypeToken.
 */
package com.dorderio.app.fragments.library

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class PatchJsonObjectTypeToken : TypeToken<JSONObject>()
