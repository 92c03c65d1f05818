package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder
import com.google.gson.reflect.TypeToken

/**
 * Subclassing keeps PrintOrder as the generic type Gson needs at runtime.
 */
class PrintOrderTypeToken : TypeToken<PrintOrder>()
