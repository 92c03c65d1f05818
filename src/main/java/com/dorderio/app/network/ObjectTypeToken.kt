/*
 * TypeToken of Any, letting Gson pick default types such as maps and lists.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class ObjectTypeToken : TypeToken<Any>()
