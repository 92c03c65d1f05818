/*
 * Takes focus away from the edit field when the keyboard back key is pressed.
 */
package com.dorderio.app.fragments

import com.dorderio.app.widget.EditTextWithOnBack

class EditBackListener : EditTextWithOnBack.OnImeBackListener {

  override fun onImeBack(ctrl: EditTextWithOnBack, text: String) {
      ctrl.clearFocus()
  }
}
