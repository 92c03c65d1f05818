/*
 * Posts a new BusEvent with the cmdNewNotifications command on every call.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.BusEvent

fun postNewNotificationsEvent() = BusEvent("cmdNewNotifications").post()
