package com.dorderio.app.activity.main

/**
 * Whether the image of element [id] is still awaited while the editor is still open.
 */
fun ElementImageCheck(id: String): suspend (DesignEditorActivity, String) -> Boolean = { activity: DesignEditorActivity, _: String ->
    activity.pendingImageIds.contains(id) && !activity.isDestroyed && !activity.isFinishing
}
