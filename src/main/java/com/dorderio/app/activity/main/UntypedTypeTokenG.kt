/*
 * Gson type token for a nullable Any, naming no concrete target type.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken

class UntypedTypeTokenG : TypeToken<Any?>()
