/*
 * TypeToken subclass that records List<MlsResult.ImageUrls> as the generic type Gson reads.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.MlsResult
import com.google.gson.reflect.TypeToken

class PlaceholderListTypeToken : TypeToken<List<MlsResult.ImageUrls>>()
