/*
 * Gson type token whose anonymous subclass captures String as its type argument.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

class StringTypeToken : TypeToken<String>()
