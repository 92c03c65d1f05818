package com.dorderio.app.model

import com.dorderio.core.base.getStringRes

/**
 * An industry as the industry pickers list it: its [key] (the domain), server id, icon and name.
 * The name comes from [stringRes] where the app has one, else from [defaultName].
 */
data class IndustryOption(
    val key: String,
    val id: Long?,
    val icon: Int,
    val stringRes: Int?,
    val defaultName: String
) {
    /** The industry's domain, the same as its key. */
    val domain: String get() = key

    val title: String get() = stringRes?.let { getStringRes(it) } ?: defaultName
}
