package com.dorderio.app.fragments

import android.view.View
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import org.threeten.bp.DayOfWeek
import org.threeten.bp.LocalDate

// The schedule screen works with threeten dates; the calendar view it shows (material-calendarview 1.4.3)
// works with java.util calendar days. These bridge the two.

/** The calendar day of [date]; the calendar view counts months from 0. */
fun calendarDayOf(date: LocalDate): CalendarDay = CalendarDay.from(date.year, date.monthValue - 1, date.dayOfMonth)

fun MaterialCalendarView.setSelectedDate(date: LocalDate) = setSelectedDate(calendarDayOf(date))

/** The date of the calendar day, as the screens the schedule opens read it (its own date is a java.util.Date). */
val CalendarDay.localDate: LocalDate get() = LocalDate.of(year, month + 1, day)

/** Threeten numbers the days from Monday = 1 to Sunday = 7, java.util.Calendar from Sunday = 1 to Saturday = 7. */
fun MaterialCalendarView.StateBuilder.setFirstDayOfWeek(day: DayOfWeek): MaterialCalendarView.StateBuilder =
    setFirstDayOfWeek(day.value % 7 + 1)

/** Whether the view shows weeks or months; this version of the view keeps it to itself, so it is read from its field. */
val MaterialCalendarView.calendarMode: CalendarMode?
    get() = MaterialCalendarView::class.java.getDeclaredField("calendarMode").let {
        it.isAccessible = true
        it.get(this) as? CalendarMode
    }

/** The row above the days (the arrows and the month name); this version of the view gives it no id, so it is read from its field. */
val MaterialCalendarView.header: View
    get() = MaterialCalendarView::class.java.getDeclaredField("topbar").let {
        it.isAccessible = true
        it.get(this) as View
    }
