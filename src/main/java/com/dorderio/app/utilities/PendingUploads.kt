package com.dorderio.app.utilities

import com.dorderio.app.model.PENDING_UPLOADS_KEY
import com.dorderio.core.base.readStringSet

/** Ids of the projects still waiting to be uploaded (queued by cacheProject). */
fun pendingUploads(): Set<String> = userPrefs().readStringSet(PENDING_UPLOADS_KEY)
