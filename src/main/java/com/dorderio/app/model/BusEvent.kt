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
    var progress: Float = 0f,
    // The names part of the event code sends and reads the payload under. Each one left unset
    // reads as the field it stands for, so an event sent with count = x is read as number or index
    // too, and one sent without an id, key or type reads its command there. The other way round, an
    // event sent with obj, obj2, flow or a Media item reads them as data, extra, pickingFlow and media.
    id: Any? = null,
    key: Any? = null,
    type: Any? = null,
    number: Int? = null,
    index: Int? = null,
    position: Int? = null,
    itemId: Any? = null,
    toPage: Int? = null,
    item: Any? = null,
    obj: Any? = null,
    payload: Any? = null,
    arg: Any? = null,
    value: Any? = null,
    projectCreated: Project? = null,
    ref: Any? = null,
    obj2: Any? = null,
    flow: MediaPickingFlow? = null,
    mediaPickingFlow: MediaPickingFlow? = null,
    url: String? = null,
    stringId: String? = null,
    sender: String? = null,
    bool: Boolean? = null,
    boolean: Boolean? = null,
    action: Any? = null,
    medium: Media? = null,
    name: String? = null,
    // Set by a sender that has already acted on the event itself.
    var consumed: Boolean = false
) {
    private val idValue = id
    private val keyValue = key
    private val typeValue = type
    private val numberValue = number
    private val indexValue = index
    private val positionValue = position
    private val itemIdValue = itemId
    private val toPageValue = toPage
    private val itemValue = item
    private val objValue = obj
    private val payloadValue = payload
    private val argValue = arg
    private val valueValue = value
    private val refValue = ref
    private val flowValue = flow
    private val urlValue = url
    private val stringIdValue = stringId
    private val actionValue = action
    private val nameValue = name

    /** An id the sender gave (often the hashCode of the screen it is meant for), else the command. */
    val id: Any? get() = idValue ?: command

    /** The same as [id]. */
    val key: Any? get() = keyValue ?: command

    /** The same as [id]. */
    val type: Any? get() = typeValue ?: command

    /** A number the sender gave, else [count]. */
    val number: Int get() = numberValue ?: count

    /** The same as [number]. */
    val index: Int get() = indexValue ?: count

    /** The same as [number]. */
    val position: Int get() = positionValue ?: count

    /** The id of the item the event is about, else [count]. */
    val itemId: Any get() = itemIdValue ?: count

    /** The same as [number]. */
    val toPage: Int get() = toPageValue ?: count

    /** An object the sender gave, else [data]. */
    val item: Any? get() = itemValue ?: data

    /** The same as [item]. */
    val obj: Any? get() = objValue ?: data

    /** The same as [item]. */
    val payload: Any? get() = payloadValue ?: data

    /** The same as [item]. */
    val arg: Any? get() = argValue ?: data

    /** The same as [item]. */
    val value: Any? get() = valueValue ?: data

    /** A second object the sender gave, else [extra]. */
    val ref: Any? get() = refValue ?: extra

    /** The project just created, else [project]. */
    val projectCreated: Project? = projectCreated ?: project

    /** A second object, else [extra]. */
    val obj2: Any? = obj2 ?: extra

    /** The media picking flow, else [pickingFlow]. */
    val flow: MediaPickingFlow? get() = flowValue ?: pickingFlow

    /** A url the sender gave, else [text]. */
    val url: String? get() = urlValue ?: text

    /** The same as [url]. */
    val stringId: String? get() = stringIdValue ?: text

    /** The action picked, else [data]. */
    val action: Any? get() = actionValue ?: data

    /** A name the sender gave, else [text]. */
    val name: String? get() = nameValue ?: text

    /** The same as [text]. */
    val str: String? get() = text

    /** The same as [text]. */
    val filePath: String? get() = text

    /** The same as [label]. */
    val secondaryText: String? get() = label

    /** The same as [extra]. */
    val secondaryItem: Any? get() = extra

    /** The same as [extra]. */
    val secondaryPayload: Any? get() = extra

    /** The same as [count]. */
    val intValue: Int get() = count

    /** The same as [count]. */
    val int16: Int get() = count

    /** The same as [eventId]. */
    val longValue: Long? get() = eventId

    /** The same as [eventId]. */
    val listId: Long? get() = eventId

    /** The same as [flag]. */
    val bool: Boolean? get() = flag

    /** The same as [flag]. */
    val logo: Boolean? get() = flag

    /** The same as [flag]. */
    val showError: Boolean? get() = flag

    /** The same as [media]. */
    val medium: Media? get() = media

    /** The hashCode (as text) of the object that sent the event, if it said. */
    val sender: String? = sender

    init {
        if (pickingFlow == null)
            pickingFlow = mediaPickingFlow ?: flow
        if (flag == null)
            flag = bool ?: boolean
        if (this.media == null)
            this.media = medium ?: item as? Media
        if (data == null)
            data = obj
        if (extra == null)
            extra = obj2
    }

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

    /** The same as [postDelayed]. */
    fun schedule(delay: Long) = postDelayed(delay)

    companion object {
        /** Posts [event] after [delay] ms, carrying [what] as its count and [data] as its data. */
        @JvmStatic
        fun sendDelayed(event: BusEvent, delay: Long, what: Int, data: Any?) {
            event.count = what
            event.data = data
            event.postDelayed(delay)
        }
    }

    @JvmOverloads
    fun postDelayed(delay: Long = 0L) {
        // A zero or negative delay posts immediately on the calling thread rather than scheduling.
        if (delay > 0L)
            runDelayed(delay) { EventBus.getDefault().post(this) }
        else
            EventBus.getDefault().post(this)
    }
}
