/*
 * Gson type token keeping the generic List<RestrictedTemplate> type, which erasure would otherwise
 * lose.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

private val refreshTemplateListTypeToken = object : TypeToken<List<RestrictedTemplate>>() {}
