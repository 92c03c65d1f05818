/*
 * The TypeToken subclass records Any as its type argument, so Gson can read it at runtime.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class TypeTokenAny1 : TypeToken<Any>()
