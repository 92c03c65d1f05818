package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * Gson type token that keeps the List<Licenseable.ElementEntry> element type through erasure.
 */
class ElementListTypeToken : TypeToken<List<Licenseable.ElementEntry>>()
