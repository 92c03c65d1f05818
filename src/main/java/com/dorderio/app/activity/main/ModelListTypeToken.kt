/*
 * Captures the generic type of a Licenseable list for Gson, which a plain class reference would
 * lose.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Licenseable
import com.google.gson.reflect.TypeToken

class ModelListTypeToken : TypeToken<List<Licenseable>>()
