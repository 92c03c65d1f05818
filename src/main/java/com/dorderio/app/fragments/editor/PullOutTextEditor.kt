/*
 * Shows a text field for editing an element's text, sends every change over the event bus and
 * leaves the screen once editing ends. onCreate reads restrictions and the element type from the
 * arguments, and onCreateView then uses them to show or hide the font button. The resumed flag is
 * true only between onResume and onPause. While it is true, losing focus calls goBack2. So the
 * first back press or hide-keyboard tap clears focus, which also navigates back through the focus
 * listener.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.ElementType
import com.dorderio.app.utilities.defaultRestrictions
import com.dorderio.app.utilities.isAllowed
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.test.textEditor
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.fragmentLazyView
import com.dorderio.core.util.info
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.setLongClickToastRes
import com.dorderio.core.util.textExtra
import org.json.JSONObject
import java.util.concurrent.CancellationException

class PullOutTextEditor : ScreenFragment() {
    override val screen = Screen.PULL_OUT_TEXT_EDITOR

    val editText by fragmentLazyView<EditTextWithOnBack>(R.id.editText)
    val hideKeyboardIcon by fragmentLazyView<View>(R.id.ivEditorHideKeyboard)
    val showFontIcon by fragmentLazyView<View>(R.id.ivEditorShowFont)

    override val layoutRes: Int get() = R.layout.fragment_pull_out_text_editor

    var resumed = false

    /**
     * These defaults apply when the arguments lack argRestrictions or argElementType.
     */
    var restrictions = defaultRestrictions()
    var elementType = ElementType.text

    override fun onCreateView(savedInstanceState: Bundle?) {
        textEditor.button.font.set(showFontIcon)
        textEditor.button.close.set(hideKeyboardIcon)
        textEditor.textField.text.set(editText)

        val text = textExtra()
        editText.setText(text)

        // Select the placeholder text so that typing replaces it
        if (text == getStringRes(R.string.double_tap_on_text_to_edit)) {
            // A failed selection is only logged, so the editor still opens. CancellationException
            // is rethrown instead of swallowed.
            try {
                editText.setSelection(0, text.length)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                logThrowable(6, t)
            }
        }

        // An emptied field sends the placeholder string in place of "", so this event never
        // carries empty text.
        editText.onTextChanged { s, _, _, _ ->
            BusEvent("cmdTextChanged",
                if (s.isNotEmpty())
                    s.toString()
                else
                    getStringRes(R.string.double_tap_on_text_to_edit)).send()
        }

        editText.setOnEditTextImeBackListener(object : EditTextWithOnBack.OnImeBackListener {
            override fun onImeBack(ctrl: EditTextWithOnBack, text: String) {
                // Clearing focus here leads to goBack2 through the focus listener when resumed.
                // The else branch covers a back press with no focus.
                if (ctrl.hasFocus())
                    ctrl.clearFocus()
                else
                    goBack2()
            }
        })
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && resumed)
                goBack2()
        }

        hideKeyboardIcon.setLongClickToastRes(R.string.done)
        showFontIcon.setLongClickToastRes(R.string.action_font)

        hideKeyboardIcon.setOnClickListener {
            info("Editor: HideKeyboard tapped")
            if (editText?.hasFocus() == true)
                editText?.clearFocus()
            else
                goBack2()
        }

        // The font button works if the element type allows font changes or the restrictions' text
        // entry permits text_font_family. Otherwise it is removed from the layout.
        if (elementType.canChangeFont() || isAllowed(restrictions.optJSONObject(ElementType.text.jsonKey()), "text_font_family"))
            showFontIcon.setOnClickListener {
                info("Editor: ivEditorShowFont tapped")
                BusEvent("cmdShowFontPicker").send()
            }
        else {
            showFontIcon.visibility = View.GONE
        }

        activity?.showKeyboard(editText)
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments?.containsKey("argRestrictions") == true)
            // The argument must be JSON object text. Malformed text makes JSONObject throw, and a
            // null value fails the !! check.
            restrictions = JSONObject(ensureArguments().getString("argRestrictions")!!)

        if (arguments?.containsKey("argElementType") == true)
            // argElementType is an ordinal into ElementType.values(), so 0 selects the first
            // declared constant. An out-of-range value throws.
            elementType = ElementType.values()[ensureArguments().getInt("argElementType")]
    }
}
