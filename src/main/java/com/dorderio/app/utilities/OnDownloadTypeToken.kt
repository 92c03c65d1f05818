/*
 * Gson type token for reading OnDownload values.
 */
package com.dorderio.app.utilities

import com.dorderio.app.network.OnDownload
import com.google.gson.reflect.TypeToken

/**
 * Subclassing captures OnDownload as the type Gson reads.
 */
class OnDownloadTypeToken : TypeToken<OnDownload>()
