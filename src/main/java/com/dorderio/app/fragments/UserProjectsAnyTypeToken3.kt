/*
 * A third Gson type token that captures Any for untyped parsing.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class UserProjectsAnyTypeToken3 : TypeToken<Any>()
