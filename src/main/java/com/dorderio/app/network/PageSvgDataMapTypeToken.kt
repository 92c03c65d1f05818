/*
 * Gson type token for a map from Long keys to SvgData values.
 */
package com.dorderio.app.network

import com.dorderio.app.model.SvgData
import com.google.gson.reflect.TypeToken

class PageSvgDataMapTypeToken : TypeToken<Map<Long, SvgData>>()
