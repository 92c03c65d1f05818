/*
 * Gson type token that describes List<Int>, used to deserialize JSON integer arrays.
 */
package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

class IntegerListTypeToken : TypeToken<List<Int>>()
