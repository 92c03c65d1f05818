/*
 * Subclassing TypeToken keeps JSONObject as the runtime type argument that Gson reads.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class RemoveYourselfJsonTypeToken : TypeToken<JSONObject>()
