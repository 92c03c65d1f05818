/*
 * Shows a date-picker dialog whose start date and allowed range come from the fragment arguments
 * "argDateTime", "argMinDateTime" and "argMaxDateTime". onCreate reads these, onCreateDialog
 * builds the DatePickerDialog from them, and onDateSet forwards the chosen date to the date
 * listener and then dismisses. Listeners come from registerListener or from the host context in
 * onAttach, and onDetach clears them.
 */
package com.dorderio.app.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.Dialog
import android.app.TimePickerDialog
import android.app.TimePickerDialog.OnTimeSetListener
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.DatePicker

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.dorderio.app.utilities.test.popup
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.styleDialog

import java.util.Calendar

import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DateTimePicker : DialogScreenFragment(), DateTimeListenerHolder, OnDateSetListener {

    override val name = "Date Time Picker"

    override val layoutId = 0

    private var onDateSetListener: OnDateSetListener? = null
    private var onTimeSetListener: OnTimeSetListener? = null

    /**
     * Epoch milliseconds that seed the calendar; null means the current time.
     */
    private var dateTime: Long? = null
    /**
     * Bounds for the picker; null leaves the picker's default range.
     */
    private var minDateTime: Long? = null
    private var maxDateTime: Long? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        arguments?.let {
            // containsKey is needed because getLong returns 0 for a missing key, which would set a
            // real epoch value instead of leaving the field null.
            if (it.containsKey("argDateTime"))
                dateTime = it.getLong("argDateTime")

            if (it.containsKey("argMinDateTime"))
                minDateTime = it.getLong("argMinDateTime")

            if (it.containsKey("argMaxDateTime"))
                maxDateTime = it.getLong("argMaxDateTime")
        }
    }

    override fun onDateSet(datePicker: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()

        // Starting from dateTime keeps its hour and minute, because set(year, month, day) replaces
        // only the date fields. For example, dateTime at 14:30 with April 5 picked (monthOfYear 3)
        // gives April 5, 14:30, and that time seeds the time dialog.
        dateTime?.let {
            calendar.timeInMillis = it
        }

        calendar.set(year, monthOfYear, dayOfMonth)

        onDateSetListener?.onDateSet(datePicker, year, monthOfYear, dayOfMonth)

        activity?.let { a ->
            onTimeSetListener?.let {
                // A time dialog is built only when both an activity and a time listener exist.
                val dialog: AlertDialog = TimePickerDialog(
                    a,
                    it,
                    calendar[Calendar.HOUR_OF_DAY],
                    calendar[Calendar.MINUTE],
                    DateFormat.is24HourFormat(a)
                )
                dialog.styleDialog()
                popup.button.ok.set(dialog.getButton(AlertDialog.BUTTON_POSITIVE))
                popup.button.cancel.set(dialog.getButton(AlertDialog.BUTTON_NEGATIVE))
            }
        }

        // Dismisses the date dialog once the date has been forwarded.
        dismiss()
    }

    fun onPrepare(savedInstanceState: Bundle?) { }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance().apply {
            dateTime?.let { timeInMillis = it }
        }

        return DatePickerDialog(
            requireActivity(),
            this,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).apply {
            // Each bound is applied only when it was supplied.
            minDateTime?.let {
                datePicker.minDate = it
            }
            maxDateTime?.let {
                datePicker.maxDate = it
            }
            // Button styling waits for show, since AlertDialog buttons do not exist before the
            // dialog is shown.
            setOnShowListener { onDialogShow(this) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The value is saved under the same key as the argument.
        dateTime?.let {
            outState.putLong("argDateTime", it)
        }
    }

    override fun registerListener(dateListener: OnDateSetListener?, timeListener: OnTimeSetListener?) {
        // Assign the listeners once the fragment is at least created, then stop observing
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // The assignment happens whether or not the values are null, so it replaces any
                // listener taken from the host in onAttach.
                onDateSetListener = dateListener
                onTimeSetListener = timeListener
                cancel()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host fills a slot only if it is still empty, and any implemented interface is picked
        // up.
        if (onDateSetListener == null && context is OnDateSetListener)
            onDateSetListener = context

        if (onTimeSetListener == null && context is OnTimeSetListener)
            onTimeSetListener = context
    }

    override fun onDetach() {
        // Both slots are cleared so no reference to the host outlives the attachment.
        onDateSetListener = null
        onTimeSetListener = null

        super.onDetach()
    }

    fun onDialogShow(dialog: Dialog) {

        (dialog as? AlertDialog)?.let {
            // The same button wiring is used for the time dialog.
            popup.button.ok.set(it.getButton(AlertDialog.BUTTON_POSITIVE))
            popup.button.cancel.set(it.getButton(AlertDialog.BUTTON_NEGATIVE))
        }
    }
}
