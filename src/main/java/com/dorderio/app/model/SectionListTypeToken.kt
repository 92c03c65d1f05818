/*
 * Subclassing TypeToken keeps the generic List<FormatSection> type for Gson, which type erasure
 * would otherwise lose.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class SectionListTypeToken : TypeToken<List<FormatSection>>()
