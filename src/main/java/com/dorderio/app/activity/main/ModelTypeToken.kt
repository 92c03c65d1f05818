/*
 * Captures the RestrictedTemplate type so Gson can deserialize into it.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.RestrictedTemplate
import com.google.gson.reflect.TypeToken

class ModelTypeToken : TypeToken<RestrictedTemplate>()
