/*
 * Gson TypeToken subclass that captures the type Any at runtime.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class ObjectTypeTokenB : TypeToken<Any>()
