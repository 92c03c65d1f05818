/*
 * A Gson type token for JSONObject, handed to sendRequest by checkFontsAndAttemptImport.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class CheckFontsAndAttemptImportJsonObjectType : TypeToken<JSONObject>()
