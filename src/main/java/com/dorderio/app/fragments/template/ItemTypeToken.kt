/*
 * Gson type token telling Gson to deserialize JSON into a RestrictedTemplate.
 */
package com.dorderio.app.fragments.template

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

class ItemTypeToken : TypeToken<RestrictedTemplate>()
