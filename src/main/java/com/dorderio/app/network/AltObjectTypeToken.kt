/*
 * Subclassing TypeToken lets Gson read the captured type Any at runtime.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

private class AltObjectTypeToken : TypeToken<Any>()
