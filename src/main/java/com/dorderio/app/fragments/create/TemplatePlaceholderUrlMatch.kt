package com.dorderio.app.fragments.create

import com.dorderio.app.model.TemplatePlaceholder

/** True when [value]/[extra] match the urls passed into [ItemChangedNotifier]. */
internal fun TemplatePlaceholder.matchesUrls(url: String?, thumbUrl: String?): Boolean =
    value == url && extra == thumbUrl
