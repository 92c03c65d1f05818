/*
 * Subclassing TypeToken gives Gson the Any type through this class's supertype.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class GenericTypeToken : TypeToken<Any>()
