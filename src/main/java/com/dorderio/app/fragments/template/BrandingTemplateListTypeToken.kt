/*
 * Gson type token capturing List<RestrictedTemplate> so Gson keeps the element type.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

class BrandingTemplateListTypeToken : TypeToken<List<RestrictedTemplate>>()
