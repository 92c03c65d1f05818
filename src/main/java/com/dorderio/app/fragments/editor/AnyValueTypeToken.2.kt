package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken

/**
 * Token for any value, null included.
 */
class AnyValueTypeToken : TypeToken<Any?>()
