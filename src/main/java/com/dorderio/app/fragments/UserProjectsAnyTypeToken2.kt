/*
 * A second Gson type token capturing Any for untyped deserialization.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class UserProjectsAnyTypeToken2 : TypeToken<Any>()
