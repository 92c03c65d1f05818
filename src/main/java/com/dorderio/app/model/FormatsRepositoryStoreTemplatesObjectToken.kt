/*
 * Gson type token for Any, parsing JSON into untyped maps and lists.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class FormatsRepositoryStoreTemplatesObjectToken : TypeToken<Any>()
