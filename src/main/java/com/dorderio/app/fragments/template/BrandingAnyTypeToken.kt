/*
 * Gson type token subclass capturing Any so Gson can read it at runtime.
 */
package com.dorderio.app.fragments.template

import com.google.gson.reflect.TypeToken

class BrandingAnyTypeToken : TypeToken<Any>()
