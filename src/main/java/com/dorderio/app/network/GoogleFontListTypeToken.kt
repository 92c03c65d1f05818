/*
 * Gson type token for deserializing JSON into a List of GoogleFont.
 */
package com.dorderio.app.network

import com.dorderio.app.model.GoogleFont
import com.google.gson.reflect.TypeToken

class GoogleFontListTypeToken : TypeToken<List<GoogleFont>>()
