/*
 * Gson TypeToken that captures JSONArray as a generic response type.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONArray

class BillingUrlArrayTypeToken : TypeToken<JSONArray>()
