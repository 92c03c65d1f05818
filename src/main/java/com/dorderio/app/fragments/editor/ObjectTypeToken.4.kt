package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken

/**
 * The subclass keeps Any as the generic type argument for Gson reflection.
 */
class ObjectTypeToken : TypeToken<Any>()
