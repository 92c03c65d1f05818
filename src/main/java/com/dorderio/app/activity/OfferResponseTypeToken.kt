/*
 * Captures LimitedOffer as a Gson TypeToken so JSON can be parsed into that type.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.LimitedOffer
import com.google.gson.reflect.TypeToken

class OfferResponseTypeToken : TypeToken<LimitedOffer>()
