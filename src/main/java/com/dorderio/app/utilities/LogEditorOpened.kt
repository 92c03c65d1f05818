package com.dorderio.app.utilities

/** Notes in the in-app console log that the design editor is being opened from a template pick. */
fun logEditorOpened() = Analytics.logToConsole("Editor opened")
