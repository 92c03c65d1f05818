/*
 * An edit text that passes its current text to a listener when the back key is released while the
 * keyboard has focus, then sends the event on through normal dispatch.
 */
package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import com.dorderio.core.util.textOf
import com.dorderio.core.view.TextInputEditText

class EditTextWithOnBack : TextInputEditText {
    fun interface OnImeBackListener {
        fun onImeBack(ctrl: EditTextWithOnBack, text: String)
    }

    var imeBackListener: OnImeBackListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Only ACTION_UP fires, so one back press calls the listener once.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP)
            imeBackListener?.onImeBack(this, textOf())
        return dispatchKeyEvent(event)
    }

    fun setOnEditTextImeBackListener(listener: OnImeBackListener) {
        imeBackListener = listener
    }
}
