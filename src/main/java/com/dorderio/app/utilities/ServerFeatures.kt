package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/** The remote config asks for exports to use features only the server renders (its "export" section). */
val needsServerFeatures: Boolean
    get() = Dorderio.pushData?.optJSONObject("export")?.optBoolean("needs_server_features_android", false) ?: false
