/*
 * Subclassing TypeToken records List<MlsResult.ImageUrls> as the generic type Gson reads at
 * runtime.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.MlsResult
import com.google.gson.reflect.TypeToken

class AssetListTypeToken : TypeToken<List<MlsResult.ImageUrls>>()
