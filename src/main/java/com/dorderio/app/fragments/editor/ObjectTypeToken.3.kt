package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken

/**
 * Token for deserializing into an untyped value.
 */
class ObjectTypeToken : TypeToken<Any>()
