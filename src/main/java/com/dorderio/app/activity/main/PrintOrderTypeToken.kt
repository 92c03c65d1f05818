/*
 * Gives Gson a type token for reading or writing PrintOrder objects.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder
import com.google.gson.reflect.TypeToken

internal class PrintOrderTypeToken : TypeToken<PrintOrder>()
