package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder
import com.google.gson.reflect.TypeToken

/**
 * Subclassing captures PrintOrder as a reified type for Gson deserialization.
 */
class PrintOrderTypeToken : TypeToken<PrintOrder>()
