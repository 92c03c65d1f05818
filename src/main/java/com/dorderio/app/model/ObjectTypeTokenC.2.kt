package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * Subclass lets Gson read the Any type argument via reflection.
 */
class ObjectTypeTokenC : TypeToken<Any>()
