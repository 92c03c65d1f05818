package com.dorderio.app.utilities

import com.dorderio.app.model.BusEvent

/**
 * Tells the open screens that the paid features have become unlocked, so that they drop their
 * upgrade prompts and Pro labels; [flag] travels with the event.
 */
fun onUnlocked(flag: Boolean) {
    BusEvent("cmdNotifyProUnlocked", flag = flag).post()
}
