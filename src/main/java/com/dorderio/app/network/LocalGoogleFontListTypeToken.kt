/*
 * Gson type token, also describing List<GoogleFont>, for Gson font-list deserialization.
 */
package com.dorderio.app.network

import com.dorderio.app.model.GoogleFont
import com.google.gson.reflect.TypeToken

class LocalGoogleFontListTypeToken : TypeToken<List<GoogleFont>>()
