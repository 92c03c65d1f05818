/*
 * Gson type token that captures JSONArray as a reified runtime type.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

import org.json.JSONArray

class CampaignsDeferredJsonArrayTypeToken : TypeToken<JSONArray>()
