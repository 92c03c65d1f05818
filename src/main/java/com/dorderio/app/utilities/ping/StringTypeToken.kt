/*
 * Declares a file-private Gson TypeToken subclass that captures the String type.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken

private class PingStringTypeToken : TypeToken<String>()
