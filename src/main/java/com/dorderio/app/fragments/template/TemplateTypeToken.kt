/*
 * Gson type token capturing RestrictedTemplate as the target type for deserialization.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

private val templateTypeToken = object : TypeToken<RestrictedTemplate>() {}
