package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken

/**
 * A fresh subclass each time, so Gson keeps the generic type Any.
 */
class ObjectTypeToken : TypeToken<Any>() {
}
