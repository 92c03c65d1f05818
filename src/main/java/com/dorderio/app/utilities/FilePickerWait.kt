package com.dorderio.app.utilities

/**
 * The system file picker is about to take over the screen: the session notes when, so the pause
 * that follows reads as picking a file rather than leaving the app.
 */
fun waitForFilePicker() {
    Session.attributes["file_picker_opened_at"] = System.currentTimeMillis()
}
