/*
 * Extending TypeToken lets Gson recover JSONObject from this class's generic superclass.
 */
package com.dorderio.app.fragments.library

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

class JsonObjectTypeTokenTwo : TypeToken<JSONObject>()
