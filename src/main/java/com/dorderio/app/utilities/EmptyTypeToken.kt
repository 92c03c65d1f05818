/*
 * Subclasses Gson's TypeToken with Any, so its captured type is Object.
 */
package com.dorderio.app.utilities

class EmptyTypeToken : com.google.gson.reflect.TypeToken<Any>()
