/*
 * Provides a reusable Gson type token that captures RestrictedTemplate, for deserialising that
 * model.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

class TemplatesResponseTypeToken : TypeToken<RestrictedTemplate>()
