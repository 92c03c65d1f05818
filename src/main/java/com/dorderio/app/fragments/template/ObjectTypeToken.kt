package com.dorderio.app.fragments.template

import com.google.gson.reflect.TypeToken

/**
 * Gson type token used to parse a response as an untyped value.
 */
class ObjectTypeToken : TypeToken<Any>()
