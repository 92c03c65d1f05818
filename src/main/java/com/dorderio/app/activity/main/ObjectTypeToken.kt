/*
 * Lets Gson be given the generic type Any?.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class ObjectTypeToken : TypeToken<Any?>()
