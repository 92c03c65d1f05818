package com.dorderio.app.network

import com.google.gson.reflect.TypeToken

/** TypeToken that gives Gson the [OnDownload] type to deserialize into */
class OnDownloadTypeToken : TypeToken<OnDownload>()
