/*
 * Captures the nullable JSONObject type as a Gson TypeToken subclass.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class UserProjectsScheduleTypeToken : TypeToken<JSONObject?>()
