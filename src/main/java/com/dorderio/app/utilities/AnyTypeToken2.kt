package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

/**
 * Token for Any that behaves the same as AnyTypeToken but is a separate class.
 */
class AnyTypeToken2 : TypeToken<Any>()
