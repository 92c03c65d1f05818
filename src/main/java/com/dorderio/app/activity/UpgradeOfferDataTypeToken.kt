/*
 * Subclasses Gson's TypeToken so Gson can see the LimitedOffer type at runtime.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.LimitedOffer
import com.google.gson.reflect.TypeToken

class UpgradeOfferDataTypeToken : TypeToken<LimitedOffer>()
