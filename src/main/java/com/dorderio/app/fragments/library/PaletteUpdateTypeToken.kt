/*
 * Gson type token that captures JSONObject as a generic type.
 */
package com.dorderio.app.fragments.library

import com.google.gson.reflect.TypeToken

import org.json.JSONObject

class PaletteUpdateTypeToken : TypeToken<JSONObject>()
