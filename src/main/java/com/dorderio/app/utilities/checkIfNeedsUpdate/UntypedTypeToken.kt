/*
 * Declares a file-private Gson TypeToken that captures Any, for JSON with no fixed type.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

private class UntypedTypeToken : TypeToken<Any>()
