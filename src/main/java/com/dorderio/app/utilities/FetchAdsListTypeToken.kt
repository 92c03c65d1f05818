/*
 * Gson type token for List<OurAd>, keeping the element type at runtime.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.OurAd
import com.google.gson.reflect.TypeToken

class FetchAdsListTypeToken : TypeToken<List<OurAd>>()
