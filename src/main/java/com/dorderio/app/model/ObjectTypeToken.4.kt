package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * Anonymous-style subclass so Gson keeps the generic type argument, letting it deserialize into a
 * plain untyped value.
 */
class ObjectTypeToken: TypeToken<Any>()
