/*
 * Gson TypeToken subclass that captures Any and adds no members.
 */
package com.dorderio.core.util

import com.google.gson.reflect.TypeToken

class ObjectTypeToken : TypeToken<Any>() {

}
