/*
 * Subclassing TypeToken records Any as the generic type Gson reads at runtime.
 */
package com.dorderio.app.activity

import com.google.gson.reflect.TypeToken

class AnyTypeToken : TypeToken<Any>()
