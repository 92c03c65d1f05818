package com.dorderio.core.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.getkeepsafe.taptargetview.TapTarget
import java.util.concurrent.CancellationException

/*
 * Short ways to build the app's AppCompat alerts. Each returns the configured builder, not yet
 * shown. The setup block gets the builder both as receiver and as its parameter, so it can call
 * positiveButton(...) directly or hand the builder on.
 *
 * The fragment versions build on the fragment's activity, so call them while it is attached.
 */

/** The builder under the name some screens use. */
typealias AlertCompat<D> = AlertBuilder<D>

private fun Context.alertFromRes(
    @StringRes message: Int,
    @StringRes title: Int?,
    setup: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit
): AlertBuilder<AlertDialog> = createAlertFromRes(message, title) { setup(this, this) }

private fun Context.alertFromText(
    message: CharSequence,
    title: CharSequence?,
    setup: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit
): AlertBuilder<AlertDialog> = createMessageAlert(message, title?.toString()) { setup(this, this) }

// alertCompat

fun Context.alertCompat(
    @StringRes message: Int,
    @StringRes title: Int? = null,
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = alertFromRes(message, title, action)

fun Context.alertCompat(
    message: CharSequence,
    title: CharSequence? = null,
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = alertFromText(message, title, action)

fun Fragment.alertCompat(
    @StringRes message: Int,
    @StringRes title: Int? = null,
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = requireActivity().alertFromRes(message, title, action)

fun Fragment.alertCompat(
    message: CharSequence,
    title: CharSequence? = null,
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = requireActivity().alertFromText(message, title, action)

/** An alert that [action] sets up entirely (title, message or custom view, buttons). */
fun Context.alertCompat(
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit
): AlertBuilder<AlertDialog> = createAlert { action(this, this) }

fun Fragment.alertCompat(
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit
): AlertBuilder<AlertDialog> = requireActivity().alertCompat(action)

@JvmName("alertCompatFor")
fun alertCompat(
    context: Context,
    @StringRes message: Int,
    @StringRes title: Int? = null,
    setup: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = context.alertFromRes(message, title, setup)

@JvmName("alertCompatTextFor")
fun alertCompat(
    context: Context,
    message: CharSequence,
    title: CharSequence? = null,
    setup: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = context.alertFromText(message, title, setup)

// alert

fun Context.alert(
    @StringRes message: Int,
    @StringRes title: Int? = null,
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = alertFromRes(message, title, action)

fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = alertFromText(message, title, action)

fun Fragment.alert(
    @StringRes message: Int,
    @StringRes title: Int? = null,
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = requireActivity().alertFromRes(message, title, action)

// With a custom view

/**
 * Without a view the text is the message. With a view the text is the title above it.
 */
fun Context.alertCompatCustom(
    @StringRes text: Int,
    view: View? = null,
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> =
    if (view == null)
        alertFromRes(text, null, action)
    else
        createAlert {
            setTitleRes(text)
            setCustomView(view)
            action(this, this)
        }

fun Fragment.alertCompatCustom(
    @StringRes text: Int,
    view: View? = null,
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = requireActivity().alertCompatCustom(text, view, action)

fun Context.alertWithView(
    title: String,
    view: View,
    message: CharSequence? = null,
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = createAlert {
    if (title.isNotEmpty())
        setTitle(title)
    if (message != null)
        setMessage(message)
    setCustomView(view)
    action(this, this)
}

// Titled alerts

fun Context.createAlertWithResTitle(
    @StringRes title: Int,
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = createAlert {
    setTitleRes(title)
    action(this, this)
}

/** An alert telling what failed, set up by [action] with its buttons (Retry and the like). */
fun Context.createRetryAlert(
    @StringRes message: Int,
    action: AlertBuilder<out AlertDialog>.(AlertBuilder<out AlertDialog>) -> Unit = {}
): AlertBuilder<AlertDialog> = alertFromRes(message, null, action)

/** Shows the alert listing App Store (iTunes) errors; null when it could not be shown. */
fun createAlertDialogFromItunes(builder: AlertBuilder<out AlertDialog>?): AlertDialog? = builder.showWithButtonDescriptions()

// Lists and input

fun Fragment.listAlert(title: CharSequence?, items: List<CharSequence>, onSelected: (Int) -> Unit): AlertBuilder<AlertDialog>? =
    createListAlert(title, items, onSelected)

fun Context.listDialog(title: CharSequence?, items: List<CharSequence>, onSelected: (Int) -> Unit): AlertBuilder<AlertDialog> =
    createListAlert(title, items, onSelected)

/** A list of options of which one is picked; [callback] gets its index. */
fun Fragment.createSingleChoiceAlert(options: List<CharSequence>, callback: (Int) -> Unit): AlertBuilder<AlertDialog>? =
    createListAlert(null, options, callback)

/**
 * Shows a text input dialog. [onSubmit] gets the entered text and returns an error message id to
 * keep the dialog open, or null to close it.
 */
fun Fragment.createTextInputAlert(
    title: String,
    hint: String,
    message: String? = null,
    text: String? = null,
    inputType: Int = 0,
    onSubmit: (String) -> Int?
): AlertDialog? = createInputAlert(title, hint, message, text, inputType, null, onSubmit)

// Showing and closing

/** Shows the alert; [testKey] becomes the positive button's content description. */
fun AlertBuilder<out AlertDialog>?.display(testKey: String? = null): AlertDialog? =
    if (testKey != null) showWithButtonDescriptions(positiveContentDescription = testKey) else showWithButtonDescriptions()

/** Dismisses the dialog if it is still showing; a dialog whose window is gone is ignored. */
fun DialogInterface.dismissSafely() {
    try {
        if (this !is Dialog || isShowing)
            dismiss()
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        logIt(Log.WARN, t)
    }
}

@JvmName("dismissSafelyOf")
fun dismissSafely(dialog: DialogInterface?) {
    dialog?.dismissSafely()
}

// Showcases

/** A showcase target on this view, with the text of [message] as its title. */
fun View.createMessage(@StringRes message: Int): TapTarget = createTarget(context.getString(message))

/**
 * Shows the showcase over the fragment. With [singleUse] it is shown until dismissed once (tracked
 * under [showcaseId]); without, every time. [dismissOnClick] lets a tap on the target dismiss it.
 */
fun Fragment.displayShowcase(
    target: TapTarget,
    @StringRes showcaseId: Int,
    dismissOnClick: Boolean = true,
    singleUse: Boolean = true
) = showForFragment(target, if (singleUse) showcaseId else null, clickable = dismissOnClick)
