/*
 * Declares a Gson TypeToken subclass whose captured type is nullable Any.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class RequestOrderTypeToken : TypeToken<Any?>()
