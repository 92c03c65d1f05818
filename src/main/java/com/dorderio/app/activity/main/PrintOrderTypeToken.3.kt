package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder
import com.google.gson.reflect.TypeToken

/**
 * A subclass keeps the nullable PrintOrder type at runtime for Gson parsing.
 */
class PrintOrderTypeToken : TypeToken<PrintOrder?>()
