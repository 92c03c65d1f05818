/*
 * Gson type token that captures List<FormatSection> for generic deserialization.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class FormatGroupListTypeToken : TypeToken<List<FormatSection>>()
