package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * Subclass lets Gson see the Any type argument at runtime.
 */
class ObjectTypeTokenD : TypeToken<Any>()
