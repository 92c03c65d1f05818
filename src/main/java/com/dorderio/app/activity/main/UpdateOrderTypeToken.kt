/*
 * Gson type token for Any, built by subclassing TypeToken so the type is captured.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class UpdateOrderTypeToken : TypeToken<Any>() { }
