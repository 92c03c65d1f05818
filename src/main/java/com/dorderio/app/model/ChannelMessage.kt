/*
 * Pairs a channel name with an optional design status message.
 */
package com.dorderio.app.model

import com.google.android.gms.common.annotation.KeepName

data class ChannelMessage(
    @field:KeepName
    val channel: String,
    @field:KeepName
    val message: DesignStatusMessage?
)
