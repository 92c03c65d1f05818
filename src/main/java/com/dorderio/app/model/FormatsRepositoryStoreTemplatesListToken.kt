/*
 * Gson type token capturing List<RestrictedTemplate>, so the element type survives erasure.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class FormatsRepositoryStoreTemplatesListToken : TypeToken<List<RestrictedTemplate>>()
