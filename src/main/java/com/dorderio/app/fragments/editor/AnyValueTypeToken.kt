/*
 * Gives Gson the Any type by subclassing TypeToken, which records the type argument.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken

class AnyValueTypeToken : TypeToken<Any>()
