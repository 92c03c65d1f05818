/*
 * Builds and shows dialogs through AlertBuilder factories. Most Context entry points create an
 * Appcompat builder, configure it, and return it unshown. Fragment overloads delegate to the
 * fragment's activity and return null when it is detached. showWithButtonDescriptions does the
 * showing: it applies dialog defaults, sets button content descriptions, and turns any failure
 * except cancellation into null. Progress dialogs inflate a custom layout and fall back to a
 * platform ProgressDialog; the setProgress and updateProgress helpers later find that dialog's
 * views by ID. Input alerts replace the positive button's click handler after showing, so
 * validation can keep the dialog open.
 */
package com.dorderio.core.util

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.core.base.findActivity
import com.dorderio.core.base.getPercentFormat
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.localizeInt
import com.google.android.material.textfield.TextInputLayout
import com.dorderio.businesscards.R
import java.util.concurrent.CancellationException

/**
 * Returns null when the fragment has no activity. Otherwise the builder is created on the
 * activity, not on the fragment's context.
 */
fun Fragment.createAlert(init: (AlertBuilder<out AlertDialog>.() -> Unit)): AlertBuilder<AlertDialog>? =
    activity?.createAlert(init)

fun Context.createAlert(init: (AlertBuilder<out AlertDialog>.() -> Unit)): AlertBuilder<AlertDialog> =
    createAlertWithFactory(Appcompat, init)

/**
 * The factory builds the builder with this context as receiver, and init runs on it exactly once.
 * Nothing is shown here, so the caller must still call show or showWithButtonDescriptions.
 */
fun <D : DialogInterface> Context.createAlertWithFactory(
    factory: Context.() -> AlertBuilder<out D>,
    init: (AlertBuilder<out D>.() -> Unit)
): AlertBuilder<D> {
    val alert = factory()
    alert.init()
    return alert
}

/**
 * Both handlers are empty, so pressing either button only does what the builder does for buttons
 * by default.
 */
private fun AlertBuilder<out DialogInterface>.configureDefaultButtons() {
    setPositiveButton { }
    setCancelButton { }
}

private fun AlertBuilder<out AlertDialog>.configureAlert(
    title: String,
    message: CharSequence?,
    view: View?,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)?
) {
    // An empty title counts as no title, so the builder keeps whatever title it already has.
    if (title.isNotEmpty())
        setTitle(title)

    if (message != null)
        setMessage(message)

    if (view != null)
        setCustomView(view)

    // init runs last, so the caller can replace the title, message or view set above or add
    // buttons.
    init?.invoke(this)
}

/**
 * The title is always set here, because a resource id has no empty case; only the message and view
 * are optional.
 */
private fun AlertBuilder<out AlertDialog>.configureAlertWithResIds(
    titleRes: Int,
    messageRes: Int?,
    view: View?,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)?
) {
    setTitleRes(titleRes)

    if (messageRes != null)
        setMessageRes(messageRes)

    if (view != null)
        setCustomView(view)

    init?.invoke(this)
}

// The title is only set on the builder when the layout has no heading view of its own
private fun AlertBuilder<out DialogInterface>.applyTitleAndView(
    titleRes: String?,
    isCustomView: Boolean,
    view: View
) {
    if (titleRes != null && !isCustomView)
        setTitle(titleRes)

    // The view is attached in both cases; the flag only decides whether the title is also set.
    setCustomView(view)
}

/**
 * A null receiver gives null, as from a Fragment overload with no activity. getButton returns null
 * for buttons that were never added, so those are skipped.
 */
fun AlertBuilder<out AlertDialog>?.showWithButtonDescriptions(
    positiveContentDescription: String = "popup.button.ok",
    negativeContentDescription: String = "popup.button.cancel",
    neutralContentDescription: String = "popup.button.cancel"
): AlertDialog? {
    if (this != null) {
        try {
            return show().also { d ->
                d.applyDialogDefaults()

                d.getButton(DialogInterface.BUTTON_POSITIVE)?.contentDescription = positiveContentDescription
                d.getButton(DialogInterface.BUTTON_NEGATIVE)?.contentDescription = negativeContentDescription
                d.getButton(DialogInterface.BUTTON_NEUTRAL)?.contentDescription = neutralContentDescription
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so that coroutine cancellation still propagates. Every
            // other throwable is logged with level 3, and the caller gets null instead of a crash.
            if (t is CancellationException) throw t
            logThrowable(3, t)
            return null
        }
    }
    return null
}

/**
 * Shows the dialog, then blocks dismissal by back press and outside taps, so the dialog needs a
 * button that closes it. If showing failed, nothing is applied and the result is null.
 */
fun AlertBuilder<out AlertDialog>?.createPersistentAlert(
    positiveContentDescription: String = "popup.button.ok",
    negativeContentDescription: String = "popup.button.cancel",
    neutralContentDescription: String = "popup.button.cancel"
) = showWithButtonDescriptions(positiveContentDescription, negativeContentDescription, neutralContentDescription)?.apply {
    setCanceledOnTouchOutside(false)
    setCancelable(false)
}

/**
 * Creates an alert builder from string resources.
 */
fun Context.createAlertFromRes(
    message: Int,
    title: Int? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog> = createAlertWithFactory(Appcompat, message, title, init)

/**
 * The title is set before the message, and init runs after both so it can override them.
 */
fun <D : DialogInterface> Context.createAlertWithFactory(
    factory: Context.() -> AlertBuilder<out D>,
    @StringRes messageResource: Int,
    @StringRes titleResource: Int? = null,
    init: (AlertBuilder<out D>.() -> Unit)? = null
): AlertBuilder<D> = factory().apply {
    if (titleResource != null)
        setTitleRes(titleResource)
    setMessageRes(messageResource)
    init?.invoke(this)
}

/**
 * Creates an alert builder showing the given message.
 */
fun Context.createMessageAlert(
    message: CharSequence,
    title: String? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog> = createMessageAlertWithFactory(Appcompat, message, title, init)

/**
 * Same order as the resource version: title if given, then message, then init.
 */
fun <D : DialogInterface> Context.createMessageAlertWithFactory(
    factory: Context.() -> AlertBuilder<out D>,
    message: CharSequence,
    title: String? = null,
    init: (AlertBuilder<out D>.() -> Unit)? = null
): AlertBuilder<D> = factory().apply {
    if (title != null)
        setTitle(title)
    setMessage(message)
    init?.invoke(this)
}

/**
 * Make a dialog for displaying a progress bar.
 *
 * @param message an optional description to show beneath the progress bar
 * @param indeterminate true if this should be a progress bar that moves back and forth
 */
fun Context.createProgressDialogFromIds(
    @StringRes message: Int? = null,
    @StringRes heading: Int? = null,
    indeterminate: Boolean = true
): Dialog? = createProgressDialog(message?.let { getString(it) }, heading?.let { getString(it) }, indeterminate)

/**
 * Make a dialog for displaying a progress bar, falling back to a [ProgressDialog] if the custom layout fails.
 *
 * @param message an optional description to show beneath the progress bar
 * @param indeterminate true if this should be a progress bar that moves back and forth
 */
fun Context.createProgressDialog(
    message: String? = null,
    heading: String? = null,
    indeterminate: Boolean = true
): Dialog? = compatCatch {
    // The decor view is passed only for layout params, since attachToRoot is false. It is null
    // when no activity is found, and inflation still proceeds.
    val content = layoutInflater.inflate(
        if (indeterminate) R.layout.dialog_progress_custom_indeterminate
        else R.layout.dialog_progress_custom_determinate,
        findActivity()?.window?.decorView as? ViewGroup,
        false
    )

    // headingAdded is true whenever the layout has a TextView with this id, even if heading is
    // null. For example, with heading "Saving", a layout that has the view shows it there and
    // leaves the dialog title unset. A layout without it puts "Saving" in the title instead, so
    // the heading never appears twice.
    val headingAdded = (content.findViewById<View>(R.id.tvProgressHeading) as? TextView)?.apply {
        if (heading != null) {
            setText(heading)
            visibility = View.VISIBLE
        }
    } != null

    // When message is null, the message view keeps its layout visibility.
    if (message != null) {
        content.findViewById<TextView>(R.id.tvProgressMessage).apply {
            setText(message)
            visibility = View.VISIBLE
        }
    }

    // showWithButtonDescriptions catches its own failures, so a failed show returns null from this
    // block rather than reaching the fallback below.
    createAlert {
        applyTitleAndView(heading, headingAdded, content)
    }.showWithButtonDescriptions()
}.getOrElse {
    // The ProgressDialog fallback gets the same arguments. If it also throws, the result is null.
    compatCatch {
        showProgressDialog(indeterminate, message, heading)
    }.getOrNull()
}

/**
 * Make a dialog for displaying a progress bar.
 *
 * @param message an optional description to show beneath the progress bar
 * @param indeterminate true if this should be a progress bar that moves back and forth
 */
private fun Context.showProgressDialog(
    indeterminate: Boolean,
    message: CharSequence? = null,
    title: CharSequence? = null,
    init: (ProgressDialog.() -> Unit)? = null
) = ProgressDialog(this).apply {
    // The suppression covers only this call.
    @Suppress("DEPRECATION")
    setIndeterminate(indeterminate)

    // Only determinate progress switches to the horizontal bar style, which can show a value;
    // otherwise the spinner style stays.
    if (!indeterminate)
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)

    if (message != null)
        setMessage(message)

    if (title != null)
        setTitle(title)

    // init runs after the built-in settings but before show, so it can override any of them.
    init?.invoke(this)
}.apply {
    // The fallback dialog is shown at once, so both paths of createProgressDialog hand back a
    // visible dialog.
    show()
}

/**
 * A custom progress layout has the heading view. The ProgressDialog fallback does not, so the
 * heading goes to the dialog title there.
 */
fun Dialog.setProgressHeading(@StringRes heading: Int) {
    with(findViewById<View>(R.id.tvProgressHeading) as? TextView) {
        if (this != null) {
            setText(heading)
            visibility = View.VISIBLE
        } else {
            setTitle(heading)
        }
    }
}

/**
 * A null heading hides the heading view with GONE, or clears the title on a dialog without that
 * view.
 */
fun Dialog.setProgressHeading(heading: String?) {
    with(findViewById<View>(R.id.tvProgressHeading) as? TextView) {
        if (this != null) {
            setText(heading)
            visibility = if (heading != null) View.VISIBLE else View.GONE
        } else {
            setTitle(heading)
        }
    }
}

/**
 * There is no title fallback here; on a dialog without tvProgressMessage the call does nothing.
 */
fun Dialog.setProgressMessage(@StringRes message: Int) {
    with(findViewById<View>(R.id.tvProgressMessage) as? TextView) {
        if (this != null) {
            setText(message)
            visibility = View.VISIBLE
        }
    }
}

fun Dialog.setProgressMessage(message: String?) {
    with(findViewById<View>(R.id.tvProgressMessage) as? TextView) {
        if (this != null) {
            setText(message)
            visibility = if (message != null) View.VISIBLE else View.GONE
        }
    }
}

/**
 * The percentage is 100*progress/max, rounded. For example, progress 30 with max 200 gives p =
 * 15.0, so the percent view shows 15 with a percent symbol and the number view shows 30. With max
 * 100 and progress 42, p equals progress, so the number view is cleared to avoid repeating the
 * percent. The division is done in doubles, so max 0 does not throw.
 */
fun Dialog.updateProgress(progress: Int) {
    with(findViewById<View>(android.R.id.progress) as? ProgressBar) {
        if (this != null) {
            this.progress = progress
            val p = 100.0*progress/max

            val percentage = "${localizeInt(Math.round(p))}${getPercentFormat().percentSymbol()}"

            // Both text views are optional; dialogs that have only the ProgressBar just get the
            // bar value.
            with(this@updateProgress.findViewById<View>(R.id.progress_number) as? TextView) {
                if (this != null)
                    text = if (progress.toDouble() == p)
                        null
                    else
                        localizeInt(progress)
            }

            with(this@updateProgress.findViewById<View>(R.id.progress_percent) as? TextView) {
                if (this != null)
                    text = percentage
            }
        }
    }
}

/**
 * Creates an alert builder from string resources using the fragment's activity.
 */
fun Fragment.createAlertFromRes(
    message: Int,
    title: Int? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
) = activity?.createAlertFromRes(message, title, init)

/**
 * Creates an alert builder showing the given message, using the fragment's activity.
 */
fun Fragment.createMessageAlert(
    message: CharSequence,
    title: String? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
) = activity?.createMessageAlert(message, title, init)

/**
 * @see [createMessageAlert]
 * @see [createAlertFromRes]
 */
fun <D : DialogInterface> Fragment.createMessageAlertWithFactory(
    factory: Context.() -> AlertBuilder<out D>,
    message: CharSequence,
    title: String? = null,
    init: (AlertBuilder<out D>.() -> Unit)? = null
) = activity?.createMessageAlertWithFactory<D>(factory, message, title, init)

/**
 * Make a dialog with a title and optional custom view content.
 */
fun Context.createAlertDialog(
    @StringRes title: Int,
    view: View? = null,
    @StringRes message: Int? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? {
    // Returns null when this context has no activity. The builder is created on the activity
    // itself.
    val activity = findActivity() ?: return null

    return activity.createAlert {
        configureAlertWithResIds(title, message, view, init)
    }
}

fun Fragment.createProgressDialogFromIds(
    @StringRes message: Int? = null,
    @StringRes heading: Int? = null,
    indeterminate: Boolean = true
) = activity?.createProgressDialogFromIds(message, heading, indeterminate)

/**
 * Make a dialog with a title and optional custom view content.
 */
fun Context.createAlertDialog(
    title: String,
    view: View? = null,
    message: CharSequence? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
): AlertBuilder<AlertDialog>? {
    // Works like the resource version but with plain strings, and an empty title is skipped by
    // configureAlert.
    val activity = findActivity() ?: return null

    return activity.createAlert {
        configureAlert(title, message, view, init)
    }
}

/**
 * Make a progress dialog using the fragment's activity.
 */
fun Fragment.createProgressDialog(
    message: String? = null,
    heading: String? = null,
    indeterminate: Boolean = true
) = activity?.createProgressDialog(message, heading, indeterminate)

/**
 * Make a dialog with a title and optional custom view content using the fragment's activity.
 */
fun Fragment.createAlertDialog(
    @StringRes title: Int,
    view: View? = null,
    @StringRes message: Int? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
) = activity?.createAlertDialog(title, view, message, init)

/**
 * Make a dialog with a title and optional custom view content using the fragment's activity.
 */
fun Fragment.createAlertDialog(
    title: String,
    view: View? = null,
    message: CharSequence? = null,
    init: (AlertBuilder<out AlertDialog>.() -> Unit)? = null
) = activity?.createAlertDialog(title, view, message, init)

/**
 * The item callback passes only the clicked index to onClick. The builder is returned unshown.
 */
fun Context.createListAlert(
    title: CharSequence? = null,
    items: List<CharSequence>,
    onClick: (which: Int) -> Unit
): AlertBuilder<AlertDialog> =
    Appcompat(this).apply {
        if (title != null)
            setTitle(title)
        items(items) { _, _, which -> onClick(which) }
    }

fun Fragment.createListAlert(
    title: CharSequence? = null,
    items: List<CharSequence>,
    onClick: (which: Int) -> Unit
) = activity?.createListAlert(title, items) {
    // Clicks arriving after the fragment loses its active view are dropped.
    if (hasActiveView) {
        onClick(it)
    }
}

/**
 * Each resource is resolved with getStringRes before delegating; a null message stays null.
 */
fun Context.createCheckBoxAlert(
    @StringRes checkBoxText: Int,
    @StringRes title: Int,
    @StringRes message: Int? = null,
    currentValue: Boolean = false,
    init: ((alert: AlertBuilder<out AlertDialog>, customLayout: View) -> Unit)? = null,
    onCheckedChange: (checked: Boolean) -> Unit
): AlertDialog? = createCheckBoxAlert(
    getStringRes(checkBoxText),
    getStringRes(title),
    message?.let { getStringRes(it) },
    currentValue,
    init,
    onCheckedChange
)

fun Context.createCheckBoxAlert(
    checkBoxText: String,
    title: String,
    message: String? = null,
    currentValue: Boolean = false,
    init: ((alert: AlertBuilder<out AlertDialog>, customLayout: View) -> Unit)? = null,
    onCheckedChange: (checked: Boolean) -> Unit
): AlertDialog? {
    val customLayout = layoutInflater.inflate(
        R.layout.dialog_check_box,
        findActivity()?.window?.decorView as? ViewGroup,
        false
    )
    // isChecked is set before the listener is attached, so the initial value never fires
    // onCheckedChange. After that, every toggle is reported at once, without waiting for a button
    // press.
    customLayout.findViewById<CompoundButton>(android.R.id.checkbox).run {
        isChecked = currentValue
        text = checkBoxText
        setOnCheckedChangeListener { _, isChecked ->
            onCheckedChange(isChecked)
        }
    }
    // When init is given, it receives the builder and the inflated layout, and it alone adds any
    // buttons. Otherwise the dialog gets a single positive button.
    return createAlertDialog(title, customLayout, message) {
        if (init != null) {
            init(this, customLayout)
        } else
            setPositiveButton { }
    }.showWithButtonDescriptions()
}

fun Fragment.createCheckBoxAlert(
    @StringRes checkBoxText: Int,
    @StringRes title: Int,
    @StringRes message: Int? = null,
    currentValue: Boolean = false,
    init: ((alert: AlertBuilder<out AlertDialog>, customLayout: View) -> Unit)? = null,
    onCheckedChange: (checked: Boolean) -> Unit
) = activity?.createCheckBoxAlert(checkBoxText, title, message, currentValue, init, onCheckedChange)

fun Fragment.createCheckBoxAlert(
    checkBoxText: String,
    title: String,
    message: String? = null,
    currentValue: Boolean = false,
    init: ((alert: AlertBuilder<out AlertDialog>, customLayout: View) -> Unit)? = null,
    onCheckedChange: (checked: Boolean) -> Unit
) = activity?.createCheckBoxAlert(checkBoxText, title, message, currentValue, init, onCheckedChange)

/**
 * The resources are resolved to strings, and everything else passes unchanged to createInputAlert.
 */
fun Context.createInputAlertWithResIds(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes message: Int? = null,
    currentValue: String? = null,
    inputTypeFlags: Int = 0,
    init: ((editText: EditText) -> Unit)? = null,
    onSubmit: (response: String) -> Int?
) = createInputAlert(
    getStringRes(title),
    getStringRes(hint),
    message?.let { getStringRes(it) },
    currentValue,
    inputTypeFlags,
    init,
    onSubmit
)

fun Context.createInputAlert(
    title: String,
    hint: String,
    message: String? = null,
    currentValue: String? = null,
    inputTypeFlags: Int = 0,
    init: ((editText: EditText) -> Unit)? = null,
    onSubmit: (response: String) -> Int?
): AlertDialog? {
    val customLayout = layoutInflater.inflate(
        R.layout.dialog_edit_text,
        findActivity()?.window?.decorView as? ViewGroup,
        false
    )
    val editText = customLayout.findViewById<EditText>(android.R.id.input)
    customLayout.findViewById<TextInputLayout>(android.R.id.inputArea).run {
        // This is a bit test. Any flags that include the password variation bit get the show and
        // hide toggle icon.
        if ((inputTypeFlags and InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0)
            endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        this.hint = hint
        // TYPE_CLASS_TEXT is always OR-ed in, so the caller passes only variation and flag bits.
        editText.inputType = inputTypeFlags or InputType.TYPE_CLASS_TEXT
        // The Done action works with the onDone handler attached below, so the keyboard key
        // submits like the positive button.
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        editText.setText(currentValue)
    }
    // Default positive and cancel buttons are added, and the dialog is shown right away; dialog is
    // null if showing failed.
    val dialog = createAlertDialog(title, customLayout, message) {
        configureDefaultButtons()
    }.showWithButtonDescriptions()

    // The handler is attached after showing so it can capture the dialog. If dialog is null, an
    // accepted value dismisses nothing.
    editText.onDone { editText.onSubmitClick(onSubmit, dialog) }

    // init runs after the built-in setup, so it can change the input type, text or listeners of
    // the EditText.
    init?.invoke(editText)

    // Replaces the default positive action so that the dialog only closes once the input is accepted
    dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
        editText.onSubmitEditClick(onSubmit, dialog)
    }
    // The returned dialog is already showing, or null if the builder could not show it.
    return dialog
}

fun Fragment.createInputAlertWithResIds(
    @StringRes title: Int,
    @StringRes hint: Int,
    @StringRes message: Int? = null,
    currentValue: String? = null,
    inputTypeFlags: Int = 0,
    init: ((editText: EditText) -> Unit)? = null,
    onSubmit: (response: String) -> Int?
) = activity?.createInputAlertWithResIds(
    title,
    hint,
    message,
    currentValue,
    inputTypeFlags,
    init,
    onSubmit
)

fun Fragment.createInputAlert(
    title: String,
    hint: String,
    message: String? = null,
    currentValue: String? = null,
    inputTypeFlags: Int = 0,
    init: ((editText: EditText) -> Unit)? = null,
    onSubmit: (response: String) -> Int?
) = activity?.createInputAlert(title, hint, message, currentValue, inputTypeFlags, init, onSubmit)

// Shows the returned error resource on the field, or dismisses the dialog when there is none
private fun EditText.submitEditText(onSubmit: (response: String) -> Int?, dialog: AlertDialog?) {
    // Clearing first means a value that is now accepted does not keep the earlier error. onSubmit
    // returns null to accept, or a string resource id to show as the field error.
    clearError()
    val error = onSubmit(trimmedIfNotEmpty())
    if (error != null)
        setErrorFromResource(error)
    else
        dialog?.dismissDialog()
}

/**
 * Used by the positive button. It shares submitEditText with the keyboard path, so both validate
 * the same way.
 */
private fun EditText.onSubmitEditClick(onSubmit: (response: String) -> Int?, dialog: AlertDialog?) =
    submitEditText(onSubmit, dialog)

/**
 * Used by the keyboard Done action, with the same validation as the positive button.
 */
private fun EditText.onSubmitClick(onSubmit: (response: String) -> Int?, dialog: AlertDialog?) =
    submitEditText(onSubmit, dialog)
