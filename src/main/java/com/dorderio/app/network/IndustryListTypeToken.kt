/*
 * Keeps the generic List<Industry> type at runtime so Gson can deserialize industry lists.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Industry
import com.google.gson.reflect.TypeToken

class IndustryListTypeToken : TypeToken<List<Industry>>()
