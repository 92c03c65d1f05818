/*
 * Captures the type Any for Gson by subclassing TypeToken with it.
 */
package com.dorderio.app.activity

import com.google.gson.reflect.TypeToken

class ObjectTokenFifth : TypeToken<Any>()
