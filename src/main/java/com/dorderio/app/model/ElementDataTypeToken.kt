package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * Gson type token for deserializing JSON into EditorElementData.
 */
class ElementDataTypeToken : TypeToken<EditorElementData>()
