/*
 * Gson type token capturing the generic type Any for deserialization.
 */
package com.dorderio.app.fragments.template

import com.google.gson.reflect.TypeToken

class AnyResultTypeToken : TypeToken<Any> {
    constructor()
}
