/*
 * A Gson type token whose captured type is JSONObject itself.
 */
package com.dorderio.app.fragments.library

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JsonObjectListTypeToken : TypeToken<JSONObject>()
