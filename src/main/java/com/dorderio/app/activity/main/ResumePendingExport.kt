/*
 * Starts the activity's peeked pending export, if peek returns one; otherwise nothing happens.
 */
package com.dorderio.app.activity.main

fun resumePendingExport(activity: DesignEditorActivity) {
        activity.pendingExports.peek()?.let(activity::startExport)
    }
