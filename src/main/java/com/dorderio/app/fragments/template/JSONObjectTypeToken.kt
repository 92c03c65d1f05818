/*
 * A Gson type token whose captured type is JSONObject.
 */
package com.dorderio.app.fragments.template

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class JSONObjectTypeToken : TypeToken<JSONObject>()
