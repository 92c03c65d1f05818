/*
 * Provides Gson type tokens that capture the type Any, one as a named class and one as a private
 * file-level instance.
 */
package com.dorderio.app.fragments.template

import com.google.gson.reflect.TypeToken

class ObjectTypeToken : TypeToken<Any>()


private val objectTypeToken = object : TypeToken<Any>() {}
