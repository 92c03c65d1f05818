package com.dorderio.core.util

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

/*
 * Alerts: their standard buttons, showing them (optionally with content descriptions that tests find the buttons by),
 * and the list, check box and text input alerts under the names the screens use.
 */

// region Buttons

fun AlertBuilder<*>.okButton(handler: (DialogInterface) -> Unit) = positiveButton(android.R.string.ok, handler)

fun AlertBuilder<*>.setOkButton(handler: (DialogInterface) -> Unit) = positiveButton(android.R.string.ok, handler)

fun AlertBuilder<*>.setPositiveButton(handler: (DialogInterface) -> Unit) = positiveButton(android.R.string.ok, handler)

fun AlertBuilder<*>.setPositiveButton(@StringRes text: Int, handler: (DialogInterface) -> Unit) = positiveButton(text, handler)

fun AlertBuilder<*>.setCancelButton(handler: (DialogInterface) -> Unit) = negativeButton(android.R.string.cancel, handler)

fun AlertBuilder<*>.noButton(handler: (DialogInterface) -> Unit) = negativeButton(android.R.string.no, handler)

// endregion

// region Showing

/**
 * Shows the alert, giving its buttons the content descriptions tests find them by; null when it could not be shown,
 * such as after its activity has finished.
 */
fun AlertBuilder<out AlertDialog>?.showAlert(
    testKey: String? = null,
    negativeButtonKey: String? = null,
    neutralButtonKey: String? = null
): AlertDialog? = showWithButtonDescriptions(
    positiveContentDescription = testKey ?: "popup.button.ok",
    negativeContentDescription = negativeButtonKey ?: "popup.button.cancel",
    neutralContentDescription = neutralButtonKey ?: "popup.button.cancel"
)

@JvmName("showAlertOf")
fun showAlert(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showAlert()

fun AlertBuilder<out AlertDialog>?.showDialog(testKey: String? = null): AlertDialog? = showAlert(testKey)

@JvmName("showDialogOf")
fun showDialog(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showAlert()

fun AlertBuilder<out AlertDialog>?.showSafely(testKey: String? = null): AlertDialog? = showAlert(testKey)

fun AlertBuilder<out AlertDialog>?.showSafe(): AlertDialog? = showAlert()

fun AlertBuilder<out AlertDialog>?.showIfPossible(): AlertDialog? = showAlert()

/** Shows the dialog built by a plain [AlertDialog.Builder]; null when it could not be shown. */
fun AlertDialog.Builder.showIfPossible(): AlertDialog? = try {
    show().also { it.applyDialogDefaults() }
} catch (t: Throwable) {
    if (t is kotlinx.coroutines.CancellationException) throw t
    logThrowable(3, t)
    null
}

fun AlertBuilder<out AlertDialog>?.showAlertDialog(): AlertDialog? = showAlert()

/** Shows the dialog with [testKey], [negativeKey] and [neutralKey] as its buttons' test keys. */
fun AlertBuilder<out AlertDialog>?.showWithTestKeys(
    testKey: String? = null,
    negativeKey: String? = null,
    neutralKey: String? = null
): AlertDialog? = showAlert(testKey, negativeKey, neutralKey)

fun AlertBuilder<out AlertDialog>?.showAlertButtons(
    testKey: String? = null,
    negativeButtonKey: String? = null,
    neutralButtonKey: String? = null
): AlertDialog? = showAlert(testKey, negativeButtonKey, neutralButtonKey)

fun AlertBuilder<out AlertDialog>?.showCompat(
    testKey: String? = null,
    negativeButtonTestKey: String? = null,
    neutralButtonTestKey: String? = null
): AlertDialog? = showAlert(testKey, negativeButtonTestKey, neutralButtonTestKey)

/** Shows the alert; [testKey] becomes the content description of its positive button. */
fun AlertBuilder<out AlertDialog>?.withTestKey(testKey: String?): AlertDialog? = showAlert(testKey)

@JvmName("showCompatOf")
fun showCompat(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showAlert()

/** Shows the alert; a failure to show it is logged. */
fun AlertBuilder<out AlertDialog>?.showOrLog(): AlertDialog? = showAlert()

/** Shows the alert with the app's button styling. */
fun AlertBuilder<out AlertDialog>?.styleButtons(): AlertDialog? = showAlert()

/** Shows the alert so that only its buttons close it, not Back or a tap outside. */
fun AlertBuilder<out AlertDialog>?.never(): AlertDialog? = createPersistentAlert()

// endregion

// region Alerts made of a message

/** An alert with [message] and [title], set up by [setup]; it is shown by one of the show functions. */
fun Context.showAlert(
    @StringRes message: Int,
    @StringRes title: Int? = null,
    setup: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = alertCompat(message, title, setup)

fun Context.showAlert(
    message: CharSequence,
    title: CharSequence? = null,
    setup: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = alertCompat(message, title, setup)

fun Fragment.showAlert(
    @StringRes message: Int,
    @StringRes title: Int? = null,
    setup: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = alertCompat(message, title, setup)

fun Fragment.showAlert(
    message: CharSequence,
    title: CharSequence? = null,
    setup: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = alertCompat(message, title, setup)

/** An alert listing [items]; [onSelected] gets the position picked. It is shown by one of the show functions. */
fun Context.selector(title: CharSequence?, items: List<CharSequence>, onSelected: (Int) -> Unit): AlertBuilder<AlertDialog> =
    createListAlert(title, items, onSelected)

fun Fragment.selector(title: CharSequence?, items: List<CharSequence>, onSelected: (Int) -> Unit): AlertBuilder<AlertDialog>? =
    createListAlert(title, items, onSelected)

/** Shows an alert with a check box; [setup] adds the buttons and gets the alert's content view. */
fun Context.showCheckBoxDialog(
    @StringRes checkBoxText: Int,
    @StringRes title: Int,
    @StringRes message: Int? = null,
    currentValue: Boolean = false,
    setup: (AlertBuilder<out AlertDialog>.(View) -> Unit)? = null,
    onCheckedChange: (checked: Boolean) -> Unit
): AlertDialog? = createCheckBoxAlert(checkBoxText, title, message, currentValue, setup?.let { s -> { alert, view -> alert.s(view) } }, onCheckedChange)

// endregion

// region Text input alerts

/**
 * Shows an alert that asks for text. [onSubmit] gets the text and returns the id of an error message to show, which
 * keeps the alert open, or null to close it. [setUpEditText] can adjust the field before it is shown.
 */
fun Context.textInputDialog(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes message: Int? = null,
    text: String? = null,
    inputType: Int = 0,
    setUpEditText: (EditText.() -> Unit)? = null,
    onSubmit: (String) -> Int?
): AlertDialog? = createInputAlertWithResIds(title, hint, message, text, inputType, setUpEditText?.let { s -> { it.s() } }, onSubmit)

fun Fragment.textInputDialog(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes message: Int? = null,
    text: String? = null,
    inputType: Int = 0,
    setUpEditText: (EditText.() -> Unit)? = null,
    onSubmit: (String) -> Int?
): AlertDialog? = activity?.textInputDialog(title, hint, message, text, inputType, setUpEditText, onSubmit)

fun Context.showEditTextDialog(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes message: Int? = null,
    text: String? = null,
    inputType: Int = 0,
    setUpEditText: (EditText.() -> Unit)? = null,
    showError: (EditText.() -> Unit)? = null,
    onSubmit: (String) -> Int?
): AlertDialog? = textInputDialog(title, hint, message, text, inputType, {
    setUpEditText?.invoke(this)
    showError?.invoke(this)
}, onSubmit)

fun Fragment.showEditTextDialog(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes message: Int? = null,
    text: String? = null,
    inputType: Int = 0,
    setUpEditText: (EditText.() -> Unit)? = null,
    showError: (EditText.() -> Unit)? = null,
    onSubmit: (String) -> Int?
): AlertDialog? = activity?.showEditTextDialog(title, hint, message, text, inputType, setUpEditText, showError, onSubmit)

fun Context.showInputDialog(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes message: Int? = null,
    text: String? = null,
    inputType: Int = 0,
    onSubmit: (String) -> Int?
): AlertDialog? = textInputDialog(title, hint, message, text, inputType, null, onSubmit)

fun Fragment.showInputDialog(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes message: Int? = null,
    text: String? = null,
    inputType: Int = 0,
    onSubmit: (String) -> Int?
): AlertDialog? = activity?.showInputDialog(title, hint, message, text, inputType, onSubmit)

fun Context.showInputAlert(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes message: Int? = null,
    text: String? = null,
    inputType: Int = 0,
    onSubmit: (String) -> Int?
): AlertDialog? = showInputDialog(title, hint, message, text, inputType, onSubmit)

fun Fragment.showTextInput(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes message: Int? = null,
    text: String? = null,
    inputType: Int = 0,
    onSubmit: (String) -> Int?
): AlertDialog? = showInputDialog(title, hint, message, text, inputType, onSubmit)

fun Fragment.showTextInputDialog(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes message: Int? = null,
    text: String? = null,
    inputType: Int = 0,
    onOk: (String) -> Int?
): AlertDialog? = showInputDialog(title, hint, message, text, inputType, onOk)

// endregion
