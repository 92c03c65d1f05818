/*
 * Calls andDo at once with the activity and the changed flag, adding no other work.
 */
package com.dorderio.app.activity.main

private fun saveStickersAndThen(
    activity: StickerViewEditorActivity,
    andDo: (StickerViewEditorActivity, Boolean) -> Unit,
    changed: Boolean
) {
    andDo(activity, changed)
}
