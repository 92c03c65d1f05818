/*
 * Gives Gson the reflective PrintPricing type that clone parses JSON into.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class PrintPricingTypeToken : TypeToken<PrintPricing>()
