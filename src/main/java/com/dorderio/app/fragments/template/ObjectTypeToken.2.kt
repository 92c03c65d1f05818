package com.dorderio.app.fragments.template

import com.google.gson.reflect.TypeToken

/**
 * Anonymous subclass captures the type for Gson deserialization into an untyped value.
 */
private val objectTypeToken = object : TypeToken<Any>() {}
