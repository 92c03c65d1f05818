package com.dorderio.core.util

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout

/*
 * Listening to and reading text fields, their IME actions and the soft keyboard.
 */

// Text change listeners; each returns the watcher it added, for removing it later

private open class FieldTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) = Unit
}

/** [listener] gets the new text and where it changed: start, length replaced, length inserted. */
fun TextView.addOnTextChangedListener(listener: (CharSequence, Int, Int, Int) -> Unit): TextWatcher =
    object : FieldTextWatcher() {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = listener(s ?: "", start, before, count)
    }.also { addTextChangedListener(it) }

fun TextView.addOnTextChanged(listener: (CharSequence, Int, Int, Int) -> Unit): TextWatcher = addOnTextChangedListener(listener)

fun TextView.addTextChangedListener(listener: (CharSequence, Int, Int, Int) -> Unit): TextWatcher = addOnTextChangedListener(listener)

/** [listener] gets the whole text after each change. */
fun TextView.addAfterTextChangedListener(listener: (String) -> Unit): TextWatcher =
    object : FieldTextWatcher() {
        override fun afterTextChanged(s: Editable?) = listener(s?.toString() ?: "")
    }.also { addTextChangedListener(it) }

fun TextView.afterTextChange(listener: (String) -> Unit): TextWatcher = addAfterTextChangedListener(listener)

/** [listener] gets the text before and after each change. */
fun TextView.addAfterTextChangedWithPreviousListener(listener: (String, String) -> Unit): TextWatcher =
    object : FieldTextWatcher() {
        private var previous = ""

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            previous = s?.toString() ?: ""
        }

        override fun afterTextChanged(s: Editable?) = listener(previous, s?.toString() ?: "")
    }.also { addTextChangedListener(it) }

/**
 * After each change the text goes through [filter]. A non-null result that differs replaces the
 * text (the cursor goes to its end); null keeps the text as typed.
 */
fun TextView.filterTextChanges(filter: (String) -> String?): TextWatcher =
    object : FieldTextWatcher() {
        private var replacing = false

        override fun afterTextChanged(s: Editable?) {
            if (replacing)
                return
            val text = s?.toString() ?: ""
            val filtered = filter(text) ?: return
            if (filtered != text) {
                replacing = true
                try {
                    setText(filtered)
                    (this@filterTextChanges as? EditText)?.setSelection(filtered.length)
                } finally {
                    replacing = false
                }
            }
        }
    }.also { addTextChangedListener(it) }

fun TextView.filterInput(filter: (String) -> String?): TextWatcher = filterTextChanges(filter)

/** Shows the text as [format] writes it, e.g. a phone number with separators; null leaves it. */
fun TextView.addTextFormatter(format: (String) -> String?): TextWatcher = filterTextChanges(format)

// IME actions

private fun Int.isSubmitAction() =
    this == EditorInfo.IME_ACTION_DONE || this == EditorInfo.IME_ACTION_GO ||
        this == EditorInfo.IME_ACTION_SEND || this == EditorInfo.IME_ACTION_SEARCH

private fun KeyEvent?.isEnterDown() = this != null && keyCode == KeyEvent.KEYCODE_ENTER && action == KeyEvent.ACTION_DOWN

/** [listener] gets the id of each IME action; the action's own handling still runs. */
fun TextView.addOnEditorActionListener(listener: (Int) -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        listener(actionId)
        false
    }
}

/** Runs [onSubmit] on done, go, send or search, or on the enter key. */
fun TextView.addOnSubmitListener(onSubmit: () -> Unit) {
    setOnEditorActionListener { _, actionId, event ->
        if (actionId.isSubmitAction() || event.isEnterDown()) {
            onSubmit()
            true
        } else false
    }
}

/** Runs [onDone] when the done action is pressed; the action's own handling still runs. */
fun TextView.doOnDone(onDone: () -> Unit) {
    setOnEditorActionListener { _, actionId, event ->
        if (actionId == EditorInfo.IME_ACTION_DONE || event.isEnterDown())
            onDone()
        false
    }
}

/** The done action takes the focus away and hides the keyboard. */
fun TextView.clearFocusOnDone() = doOnDone {
    clearFocus()
    keyboard = false
}

/** Search action and a single line, for search fields. */
fun EditText.applySearchKeyboard() {
    imeOptions = EditorInfo.IME_ACTION_SEARCH
    inputType = InputType.TYPE_CLASS_TEXT
    isSingleLine = true
}

// Reading

/** The text, trimmed. */
val TextView.input: String
    get() = text.toString().trim()

val TextView.cleanText: String
    get() = text.toString().trim()

val TextView.currentText: String
    get() = text?.toString() ?: ""

/** The trimmed text, or null when it is empty. */
val TextView.enteredText: String?
    get() = input.takeIf { it.isNotEmpty() }

fun TextView.getTextOrNull(): String? = enteredText

fun TextView?.getTextOrEmpty(): String = this?.text?.toString() ?: ""

fun getText(view: TextView?): String = view.getTextOrEmpty()

// Keyboard and focus

fun inputMethodManager(context: Context): InputMethodManager =
    context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

/** Whether the keyboard is open for the view; setting it opens (with focus) or closes it. */
var View.keyboard: Boolean
    get() = isFocused && inputMethodManager(context).isActive(this)
    set(value) {
        val imm = inputMethodManager(context)
        if (value) {
            requestFocus()
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
        } else {
            imm.hideSoftInputFromWindow(windowToken, 0)
        }
    }

/** Takes the focus and opens the keyboard. */
fun View.focus() {
    keyboard = true
}

/** Lets the field be edited (focusable, with cursor and keyboard) or only shown. */
fun TextView.editing(editable: Boolean) {
    isFocusable = editable
    isFocusableInTouchMode = editable
    isCursorVisible = editable
    if (editable)
        keyboard = true
    else {
        keyboard = false
        clearFocus()
    }
}

/** Enabled and focusable together. */
var View.enabledAndFocusable: Boolean
    get() = isEnabled && isFocusable
    set(value) {
        isEnabled = value
        isFocusable = value
        isFocusableInTouchMode = value
    }

// The layout around a field

/** The TextInputLayout the view sits in, looking up through its parents. */
fun View.findTextInputLayout(): TextInputLayout? {
    var parent = parent
    while (parent != null) {
        if (parent is TextInputLayout)
            return parent
        parent = parent.parent
    }
    return null
}

fun View.getTextInputLayout(): TextInputLayout? = findTextInputLayout()

fun View.findInputLayout(): TextInputLayout? = findTextInputLayout()
