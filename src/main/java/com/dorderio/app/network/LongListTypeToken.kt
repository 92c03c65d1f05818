/*
 * Gson type token that describes List<Long>, used to deserialize JSON arrays of longs.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class LongListTypeToken : TypeToken<List<Long>>()
