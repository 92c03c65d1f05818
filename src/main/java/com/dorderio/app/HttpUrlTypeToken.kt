/*
 * Subclasses Gson's TypeToken so the okhttp3.HttpUrl type is available to Gson.
 */
package com.dorderio.app

import com.google.gson.reflect.TypeToken

class HttpUrlTypeToken : TypeToken<okhttp3.HttpUrl>()
