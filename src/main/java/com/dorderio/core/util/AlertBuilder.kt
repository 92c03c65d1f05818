/*
 * Puts a small interface over the AppCompat AlertDialog.Builder, so callers can set a title, a
 * message or custom view, buttons and list items without handling the builder.
 * AppcompatAlertBuilder forwards each setter to the one builder it owns. Button and item callbacks
 * are wrapped so the caller gets the dialog, plus the index or the item for lists, instead of the
 * raw click arguments. Settings build up on that builder until build or show creates a dialog from
 * them.
 */
package com.dorderio.core.util

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * Builds an alert of type [D] step by step: title, message or custom view, buttons, list items.
 * [build] creates the dialog and [show] creates and shows it.
 */
interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context

    var isCancelable: Boolean

    fun setTitle(title: CharSequence)

    fun setTitleRes(@StringRes title: Int)

    fun setMessage(message: CharSequence)

    fun setMessageRes(@StringRes message: Int)

    fun setIcon(icon: Drawable)

    fun setIconRes(@DrawableRes icon: Int)

    fun setCustomTitle(view: View)

    /** Shows [view] as the content; null keeps the message. */
    fun setCustomView(view: View?)

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)

    fun positiveButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)

    fun negativeButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    fun neutralButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)

    fun neutralButton(@StringRes buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)

    /** A list of [items]; a tap calls [onItemSelected] with the item and its index. */
    fun <T> items(items: List<T>, onItemSelected: (dialog: DialogInterface, item: T, index: Int) -> Unit)

    /**
     * Rows show the given text as it is, and a tap reports only the row's index, so the caller
     * looks the item up itself.
     */
    fun items(items: List<CharSequence>, onItemSelected: (dialog: DialogInterface, index: Int) -> Unit)

    fun onCancelled(handler: (dialog: DialogInterface) -> Unit)

    fun onDismissed(handler: (dialog: DialogInterface) -> Unit)

    fun build(): D

    fun show(): D
}

/**
 * An [AlertBuilder] on the AppCompat [AlertDialog.Builder].
 */
class AppcompatAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    /**
     * Every setter writes into this one builder, and build and show both create from it. Each of
     * those calls makes a new dialog from whatever has been set so far.
     */
    private val builder = AlertDialog.Builder(ctx)

    /**
     * The backing field keeps the last value set, so reading it gives back what the builder was
     * told. It starts true without a call to the builder, and only an assignment reaches
     * setCancelable.
     */
    override var isCancelable: Boolean = true
        set(value) {
            field = value
            builder.setCancelable(value)
        }

    override fun setTitle(title: CharSequence) {
        builder.setTitle(title)
    }

    override fun setTitleRes(title: Int) {
        builder.setTitle(title)
    }

    override fun setMessage(message: CharSequence) {
        builder.setMessage(message)
    }

    override fun setMessageRes(message: Int) {
        builder.setMessage(message)
    }

    override fun setIcon(icon: Drawable) {
        builder.setIcon(icon)
    }

    override fun setIconRes(icon: Int) {
        builder.setIcon(icon)
    }

    override fun setCustomTitle(view: View) {
        builder.setCustomTitle(view)
    }

    /**
     * A null view is ignored rather than cleared, so a view set earlier, or the message, stays in
     * place.
     */
    override fun setCustomView(view: View?) {
        if (view != null)
            builder.setView(view)
    }

    override fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun neutralButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNeutralButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun neutralButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNeutralButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    /**
     * Each row shows its item's toString(), and the tapped index picks the original item back out.
     * For example, a tap on the third row calls onItemSelected with items[2] and 2.
     */
    override fun <T> items(items: List<T>, onItemSelected: (dialog: DialogInterface, item: T, index: Int) -> Unit) {
        builder.setItems(Array(items.size) { i -> items[i].toString() }) { dialog, which ->
            onItemSelected(dialog, items[which], which)
        }
    }

    override fun items(items: List<CharSequence>, onItemSelected: (dialog: DialogInterface, index: Int) -> Unit) {
        // The list is copied into an array for the builder, so later changes to the list don't
        // reach a dialog built after this call.
        builder.setItems(items.toTypedArray()) { dialog, which -> onItemSelected(dialog, which) }
    }

    override fun onCancelled(handler: (dialog: DialogInterface) -> Unit) {
        builder.setOnCancelListener(handler)
    }

    override fun onDismissed(handler: (dialog: DialogInterface) -> Unit) {
        builder.setOnDismissListener(handler)
    }

    /**
     * Creates the dialog without showing it, so the caller can still adjust it before it appears.
     */
    override fun build(): AlertDialog = builder.create()

    /**
     * Creates a new dialog from the current settings and shows it right away, then returns it so
     * the caller can dismiss it later.
     */
    override fun show(): AlertDialog = builder.show()
}
