/*
 * The subclass gives Gson a runtime-readable Any type, the same as TypeTokenAny1 gives.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class TypeTokenAny2 : TypeToken<Any>()
