/*
 * Captures the nullable RestrictedTemplate type for Gson deserialization with generics.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

class ModelTypeToken : TypeToken<RestrictedTemplate?>()
