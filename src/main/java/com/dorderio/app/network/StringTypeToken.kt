/*
 * Gson type token for String responses, passed to sendRequest.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

internal class StringTypeToken : TypeToken<String>()
