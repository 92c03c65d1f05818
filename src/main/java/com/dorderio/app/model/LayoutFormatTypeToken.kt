/*
 * Subclasses Gson TypeToken so the LayoutFormat type is kept at runtime.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class LayoutFormatTypeToken : TypeToken<LayoutFormat>()
