package com.dorderio.app.fragments.template

import com.dorderio.app.model.LayoutFormat
import com.google.gson.reflect.TypeToken

/**
 * Gson type token for parsing a single LayoutFormat.
 */
class LayoutFormatTypeToken : TypeToken<LayoutFormat>()
