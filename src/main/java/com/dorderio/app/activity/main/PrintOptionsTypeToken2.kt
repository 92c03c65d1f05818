/*
 * Captures PrintOptions as a Gson TypeToken subclass so the generic type survives at runtime.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOptions
import com.google.gson.reflect.TypeToken

class PrintOptionsTypeToken2 : TypeToken<PrintOptions>()
