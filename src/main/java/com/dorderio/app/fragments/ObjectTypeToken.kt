/*
 * Gson type token for any nullable value, parsed into generic structures.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken

class ObjectTypeToken : TypeToken<Any?>()
