/*
 * Gson type token whose subclass captures Any, giving Gson a runtime Type to work with.
 */
package com.dorderio.app.activity

import com.google.gson.reflect.TypeToken

class ObjectTypeToken : TypeToken<Any>()
