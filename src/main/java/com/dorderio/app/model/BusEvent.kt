package com.dorderio.app.model

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.base.runDelayed
import de.greenrobot.event.EventBus

/**
 * An event carried over the default EventBus; command says what happened and the other fields are
 * optional payload whose meaning depends on it.
 */
class BusEvent(
    val command: String,
    var text: String? = "",
    var count: Int = 0,
    var label: String? = null,
    var data: Any? = null,
    var extra: Any? = null,
    var project: Project? = null,
    var media: Media? = null,
    var pickingFlow: MediaPickingFlow? = null,
    var flag: Boolean? = null,
    var eventId: Long? = null,
    var progress: Float = 0f
) {
    init {
        // Commands containing "Progress" are skipped so frequent progress updates don't flood the
        // console log.
        if (!command.contains("Progress"))
            Analytics.logToConsole("Creating event, probably about to post: $command", "#FF5733")
    }

    constructor(cmd: String) : this(command = cmd)

    constructor(cmd: String, data: Any?) : this(command = cmd, data = data)

    constructor(cmd: String, string: String) : this(command = cmd, text = string)

    constructor(cmd: String, count: Int) : this(command = cmd, count = count)

    /** Posts the event at once; the name the event-sending code uses for [postDelayed] with no delay. */
    fun post() = postDelayed()

    /** The same as [post]. */
    fun send() = postDelayed()

    @JvmOverloads
    fun postDelayed(delay: Long = 0L) {
        // A zero or negative delay posts immediately on the calling thread rather than scheduling.
        if (delay > 0L)
            runDelayed(delay) { EventBus.getDefault().post(this) }
        else
            EventBus.getDefault().post(this)
    }
}
