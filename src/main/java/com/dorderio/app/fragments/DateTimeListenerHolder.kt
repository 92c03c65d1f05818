/*
 * Lets callers hand over a date-set listener and an optional time-set listener for picker dialogs.
 */
package com.dorderio.app.fragments

import android.app.DatePickerDialog
import android.app.TimePickerDialog

interface DateTimeListenerHolder {

    fun registerListener(dateListener: DatePickerDialog.OnDateSetListener?, timeListener: TimePickerDialog.OnTimeSetListener?=null)

}
