/*
 * Holds a Gson TypeToken for String, used where a type token is expected rather than a class.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

private val stringTypeToken = object : TypeToken<String>() {}
