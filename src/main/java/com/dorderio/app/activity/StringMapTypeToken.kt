/*
 * Subclassing TypeToken records Map<String, String> as the generic type Gson reads at runtime.
 */
package com.dorderio.app.activity

import com.google.gson.reflect.TypeToken

class StringMapTypeToken : TypeToken<Map<String, String>>()
