/*
 * Gson TypeToken subclass that captures the String type at runtime.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class StringTypeToken : TypeToken<String>()
