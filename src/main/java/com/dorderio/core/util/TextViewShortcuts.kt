package com.dorderio.core.util

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import com.dorderio.core.base.getStringRes
import com.google.android.material.textfield.TextInputLayout

/*
 * Text fields and labels: reading their text, setting text and colours, errors, tooltips, editor actions, focus and
 * the keyboard.
 */

// region Reading text

/** The text shown, as a string; empty when there is none. */
val TextView.textString: String get() = text?.toString() ?: ""

fun TextView.textString(): String = textString

val TextView.textOf: String get() = textString

fun TextView.textOf(): String = textString

@JvmName("textOfView")
fun textOf(view: TextView): String = view.textString

val TextView.textValue: String get() = textString

fun TextView.textValue(): String = textString

val TextView.textOrEmpty: String get() = textString

/** The text without surrounding blanks. */
val TextView.trimmedText: String get() = textString.trim()

fun TextView.trimmedText(): String = trimmedText

val TextView.textTrimmed: String get() = trimmedText

/** The text without surrounding blanks, unless nothing but blanks is left; then the text as it is. */
fun TextView.trimmedIfNotEmpty(): String = trimmedText.ifEmpty { textString }

/** The text, or null when the view has none. */
val TextView.textOrNull: String? get() = text?.toString()

// endregion

// region Setting text

/** Shows the string [resId]; 0 leaves the text as it is. */
fun TextView.setTextRes(@StringRes resId: Int) {
    if (resId != 0) setText(resId)
}

@JvmName("setTextResOf")
fun setTextRes(view: TextView, @StringRes resId: Int) = view.setTextRes(resId)

fun TextView.setTextResource(@StringRes resId: Int) = setTextRes(resId)

@JvmName("setTextResourceOf")
fun setTextResource(view: TextView, @StringRes resId: Int) = view.setTextRes(resId)

/** Shows the string [resId], or no text for null. */
fun TextView.setText(@StringRes resId: Int?) {
    if (resId == null) text = null else setText(resId)
}

/** The string resource shown; it can only be set. */
var TextView.textId: Int
    @Deprecated("Property does not have a getter", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("Property does not have a getter")
    set(@StringRes value) = setTextRes(value)

/** Shows [text], and hides the view when there is none. */
fun TextView.setTextOrHide(text: CharSequence?) {
    this.text = text
    isVisible = !text.isNullOrEmpty()
}

/** Shows the string [resId], or hides the view for 0. */
fun TextView.setTextOrGone(@StringRes resId: Int) {
    if (resId != 0) setText(resId)
    isVisible = resId != 0
}

fun TextView.setTextOrNull(text: CharSequence?) {
    this.text = text
}

fun TextView.setMinLineCount(lines: Int) {
    minLines = lines
}

fun TextView.setMaxLineCount(lines: Int) {
    maxLines = lines
}

fun TextView.singleLine() = setSingleLine()

// endregion

// region Colours

fun TextView.setTextColorCompat(@ColorInt color: Int) = setTextColor(color)

fun TextView.setTextColorInt(@ColorInt color: Int) = setTextColor(color)

fun TextView.setTextColorValue(@ColorInt color: Int) = setTextColor(color)

fun TextView.setTextColorRes(@ColorRes colorRes: Int) = setTextColor(ContextCompat.getColor(context, colorRes))

@JvmName("setTextColorOf")
fun setTextColor(view: TextView, @ColorInt color: Int) = view.setTextColor(color)

/** Colours the text and the drawables beside it. */
fun TextView.setTextViewTint(@ColorInt color: Int) {
    setTextColor(color)
    TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(color))
}

private fun Context.themeColorOrNull(attr: Int): Int? {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true)) return null
    return if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}

/**
 * Colours the text with the primary text colour of [context]'s theme; a field for editing also gets the theme's hint
 * colour and a selection highlight in the accent colour.
 */
fun TextView.tintTextViewColors(context: Context, forEdit: Boolean = false) {
    context.themeColorOrNull(android.R.attr.textColorPrimary)?.let { setTextColor(it) }

    if (forEdit) {
        context.themeColorOrNull(android.R.attr.textColorHint)?.let { setHintTextColor(it) }
        context.themeColorOrNull(android.R.attr.colorAccent)?.let { highlightColor = it.withAlpha(0x66) }
    }
}

// endregion

// region Errors and tooltips

/** The [TextInputLayout] this field sits in, if any. */
val TextView.textInputLayout: TextInputLayout?
    get() = (parent as? TextInputLayout) ?: (parent?.parent as? TextInputLayout)

/** Shows [text] as the view's tooltip on long press and hover. */
fun View.setTooltip(text: CharSequence?) = TooltipCompat.setTooltipText(this, text)

fun View.setTooltip(@StringRes text: Int) = setTooltip(text.getStringRes())

fun View.setTooltipText(text: CharSequence?) = setTooltip(text)

fun View.setTooltipRes(@StringRes text: Int) = setTooltip(text.getStringRes())

// endregion

// region Typing

/** Calls [onChange] with each change of the text; returns the watcher, to remove it later. */
fun TextView.onTextChanged(onChange: (s: CharSequence, start: Int, before: Int, count: Int) -> Unit): TextWatcher {
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
            onChange(s ?: "", start, before, count)

        override fun afterTextChanged(s: Editable?) = Unit
    }
    addTextChangedListener(watcher)
    return watcher
}

@JvmName("onTextChangedOf")
fun onTextChanged(view: TextView, onChange: (s: CharSequence, start: Int, before: Int, count: Int) -> Unit) =
    view.onTextChanged(onChange)

fun TextView.whenTextChanged(onChange: (s: CharSequence, start: Int, before: Int, count: Int) -> Unit) =
    onTextChanged(onChange)

fun TextView.setOnTextChangedListener(onChange: (s: CharSequence, start: Int, before: Int, count: Int) -> Unit) =
    onTextChanged(onChange)

fun TextView.onTextChange(onChange: (s: CharSequence, start: Int, before: Int, count: Int) -> Unit) =
    onTextChanged(onChange)

/** Calls [onChange] with the new text on each change. */
fun TextView.onChange(onChange: (CharSequence) -> Unit) = onTextChanged { s, _, _, _ -> onChange(s) }

/**
 * Calls [onChange] with the new text after each change; a non-null result different from the text replaces it, with
 * the cursor at the end.
 */
fun TextView.onChanged(onChange: (String) -> String?) {
    var replacing = false
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            if (replacing || s == null) return
            val replacement = onChange(s.toString())
            if (replacement != null && replacement != s.toString()) {
                replacing = true
                s.replace(0, s.length, replacement)
                replacing = false
            }
        }
    })
}

/**
 * Replaces what the user types with [transform] of it; the cursor stays at the end. The transform must give the same
 * text again when applied to its own result.
 */
fun TextView.transformInput(transform: (String) -> String) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            s ?: return
            val original = s.toString()
            val transformed = transform(original)
            if (transformed != original)
                s.replace(0, s.length, transformed)
        }
    })
}

/** Lets the user type into the field, or only tap it. */
fun TextView.setTypingEnabled(enabled: Boolean) {
    isFocusable = enabled
    isFocusableInTouchMode = enabled
    isCursorVisible = enabled
}

fun TextView.setEditable(editable: Boolean) {
    setTypingEnabled(editable)
    isLongClickable = editable
}

fun TextView.makeFocusable(focusable: Boolean) = setTypingEnabled(focusable)

fun TextView.setFocusableView(focusable: Boolean) = setTypingEnabled(focusable)

fun View.setFocusingEnabled(enabled: Boolean) {
    isFocusable = enabled
    isFocusableInTouchMode = enabled
}

/** Sets up a search field: one line, with a search key on the keyboard. */
fun setupSearchField(field: TextView) {
    field.setSingleLine()
    field.imeOptions = EditorInfo.IME_ACTION_SEARCH
}

/** Offers a button that clears the field, when it sits in a [TextInputLayout]. */
fun TextView.setupClearButton() {
    textInputLayout?.endIconMode = TextInputLayout.END_ICON_CLEAR_TEXT
}

fun TextView.setClearable() = setupClearButton()

// endregion

// region Editor actions

/** Calls [onAction] when the keyboard's [actionId] key, or Enter on a hardware keyboard, is pressed. */
private fun TextView.onEditorAction(actionId: Int, onAction: () -> Unit) =
    setOnEditorActionListener { _, id, event ->
        val enter = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
        if (id == actionId || enter) {
            onAction()
            true
        } else
            false
    }

fun TextView.setImeDoneAction() {
    imeOptions = EditorInfo.IME_ACTION_DONE
    if (inputType == InputType.TYPE_NULL) inputType = InputType.TYPE_CLASS_TEXT
    setSingleLine()
}

fun TextView.onDone(onDone: () -> Unit) = onEditorAction(EditorInfo.IME_ACTION_DONE, onDone)

fun TextView.onDoneAction(onDone: () -> Unit) = onDone(onDone)

fun TextView.setOnDoneAction(onDone: () -> Unit) = onDone(onDone)

fun TextView.onImeDone(onDone: () -> Unit) = onDone(onDone)

fun TextView.onEditorDone(onDone: () -> Unit) = onDone(onDone)

fun TextView.setOnDoneListener(onDone: () -> Unit) = onDone(onDone)

fun TextView.setOnEditorDone(onDone: () -> Unit) = onDone(onDone)

fun TextView.onSubmit(onSubmit: () -> Unit) = onDone(onSubmit)

fun TextView.onEnterListener(onEnter: () -> Unit) = onDone(onEnter)

fun TextView.setOnEnterKeyListener(onEnter: () -> Unit) = onDone(onEnter)

/** Calls [onAction] when any key of the keyboard's action button is pressed. */
fun TextView.onAction(onAction: () -> Unit) = setOnEditorActionListener { _, _, event ->
    if (event == null || event.action == KeyEvent.ACTION_DOWN) onAction()
    true
}

fun TextView.onActionNext(onNext: () -> Unit) = onEditorAction(EditorInfo.IME_ACTION_NEXT, onNext)

fun TextView.onSearchAction(onSearch: () -> Unit) = onEditorAction(EditorInfo.IME_ACTION_SEARCH, onSearch)

// endregion

// region Focus and keyboard

/** Calls [onFocus] each time the view gains focus. */
fun View.onFocus(onFocus: () -> Unit) = setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onFocus() }

/** Calls [onFocusLost] each time the view loses focus. */
fun View.setOnFocusLostListener(onFocusLost: () -> Unit) =
    setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) onFocusLost() }

fun View.onOutsideFocus(onFocusLost: () -> Unit) = setOnFocusLostListener(onFocusLost)

/** Shows the keyboard for this view, or hides it. */
fun View.setKeyboardShown(shown: Boolean) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    if (shown) {
        requestFocus()
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    } else
        imm.hideSoftInputFromWindow(windowToken, 0)
}

/** Shows the keyboard each time the view gains focus. */
fun View.showKeyboardOnFocus() = setOnFocusChangeListener { v, hasFocus -> if (hasFocus) v.post { v.setKeyboardShown(true) } }

// endregion
