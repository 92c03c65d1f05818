/*
 * Captures the generic List<OurAd> type so Gson can deserialize ad lists.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.OurAd
import com.google.gson.reflect.TypeToken

class AdListTypeToken : TypeToken<List<OurAd>>()
