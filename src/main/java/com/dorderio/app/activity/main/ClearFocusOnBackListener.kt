/*
 * Makes an EditTextWithOnBack drop focus on keyboard back, ignoring its text.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.EditTextWithOnBack

internal class ClearFocusOnBackListener : EditTextWithOnBack.OnImeBackListener {
    override fun onImeBack(ctrl: EditTextWithOnBack, text: String) {
        ctrl.clearFocus()
    }
}
