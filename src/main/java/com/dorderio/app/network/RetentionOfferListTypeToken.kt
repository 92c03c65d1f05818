/*
 * Gson type token for reading and writing lists of LimitedOffer.
 */
package com.dorderio.app.network

import com.dorderio.app.model.LimitedOffer
import com.google.gson.reflect.TypeToken

class RetentionOfferListTypeToken : TypeToken<List<LimitedOffer>>()
