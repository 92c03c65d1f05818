package com.dorderio.app.fragments.library

import com.dorderio.app.widget.EditTextWithOnBack

/**
 * Clears focus from [back] when the back key is pressed.
 */
class BackKeyFocusClearer(private val back: EditTextWithOnBack) : EditTextWithOnBack.OnImeBackListener {

    /**
     * Ignores the ctrl and text passed in and always clears focus on the view given at
     * construction.
     */
    override fun onImeBack(ctrl: EditTextWithOnBack, text: String) {
        back.clearFocus()
    }
}
