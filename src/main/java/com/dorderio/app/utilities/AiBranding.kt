package com.dorderio.app.utilities

import com.dorderio.app.Dorderio
import com.dorderio.core.util.optStringOrNull

/**
 * Name of the AI assistant shown next to the AI tools. The "ai" section of the remote config may
 * give it a name of its own ("assistant_name"); otherwise it carries the app's name.
 */
object AiBranding {

    /** The name configured remotely, or null when the config names none. */
    val customName: String?
        get() = Dorderio.pushData?.optJSONObject("ai")?.optStringOrNull("assistant_name")?.takeIf { it.isNotBlank() }

    fun aiName(): String = customName ?: AppInfo.appName

    fun hasCustomName(): Boolean = customName != null
}
