/*
 * Subclassing keeps List<String>'s element type readable by Gson despite erasure.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

private class ListOfStringTypeToken : TypeToken<List<String>>()
