/*
 * Gson type token that carries RestrictedTemplate as its generic type for deserialization.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

class PageOrderTypeToken : TypeToken<RestrictedTemplate>()
