package com.dorderio.app

import com.dorderio.app.model.BusEvent
import com.dorderio.core.base.runDelayed

/** Posts a command event with no payload at once. */
fun String.postEvent() = BusEvent(this).post()

/** Posts a command event with no payload at once. */
@JvmName("postEventOf")
fun postEvent(command: String) = command.postEvent()

/** Sends a command event with no payload at once; the same as [postEvent]. */
fun String.sendCommand() = postEvent()

/** Sends a command event with no payload at once; the same as [postEvent]. */
@JvmName("sendCommandOf")
fun sendCommand(command: String) = command.sendCommand()

/**
 * Posts a command event with no payload from the main thread once the current work there is done,
 * so the receivers run after the caller has finished.
 */
@Suppress("DEPRECATION")
fun String.scheduleTask() = runDelayed { BusEvent(this).post() }

/** Posts a command event with no payload after the current main-thread work; see [String.scheduleTask]. */
@JvmName("scheduleTaskOf")
fun scheduleTask(command: String) = command.scheduleTask()
