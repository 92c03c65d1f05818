/*
 * Gson TypeToken subclass capturing List<String> as its runtime generic type.
 */
package com.dorderio.app.activity

import com.google.gson.reflect.TypeToken

class StringListTokenAlt : TypeToken<List<String>>()
