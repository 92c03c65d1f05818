package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

/** Reads JSON as a plain object. Used as a fallback for JSON that has duplicate keys,
 * which cannot be read directly into the target type, so that it can be re-serialized and parsed again. */
class ObjectTypeToken : TypeToken<Any?>()
