/*
 * Gson type token that captures String as a reflected generic type.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class ImageStringToken : TypeToken<String>()
