/*
 * Subclasses Gson's TypeToken to capture List<String> for JSON parsing.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class StringCollectionTypeToken : TypeToken<List<String>>()
