/*
 * Gson type token capturing Any, for deserializing into untyped values.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class UserProjectsAnyTypeToken : TypeToken<Any>()
