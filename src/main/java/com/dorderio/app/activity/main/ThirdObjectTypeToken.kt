/*
 * Gson type token subclass that describes the plain Any type.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class ThirdObjectTypeToken : TypeToken<Any>()
