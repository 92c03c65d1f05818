/*
 * Shows and edits a list of scheduled post times, each held as a Calendar. `times` holds every
 * entry, past ones included, and is saved and restored as formatted strings under "TIMES"; the
 * adapter shows only the future entries. The add button and a row tap both open a date-time picker
 * that writes into `editedTime`. `onDateSet` only checks quietly and redraws, while `onTimeSet`
 * checks with error toasts and then commits the change. Each committed add, edit or removal is
 * posted as a `BusEvent` that carries its index in `times`.
 */
package com.dorderio.app.widget

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.utilities.isTimeGapDisabled
import com.dorderio.app.utilities.test.scheduler
import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.indexExtra
import com.dorderio.core.util.launchCoroutine
import com.dorderio.core.util.showToastFromFragment
import com.dorderio.core.util.withArguments
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.threeten.bp.LocalDate

/**
 * Receives both picker callbacks itself, so the result from either picker lands on whichever
 * Calendar `editedTime` holds at that moment.
 */
class ScheduledTimes : RecyclerScreenFragment<Calendar>(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    companion object {
        /**
         * The minimum spacing between neighbouring times, and the reason toasts show 120 minutes.
         */
        const val MIN_GAP_HOURS = 2
        /**
         * The lead time from now used when no earlier entry exists, and the offset given to the
         * first new entry.
         */
        const val MIN_GAP_MINUTES = 20
    }

    override val screen: Screen = Screen.SCHEDULED_TIMES

    override val isHeaderShown: Boolean
        get() = false

    override val isPro: Boolean
        get() = false

    /**
     * Kept in time order because each insertion goes before the first later entry. It shares its
     * Calendar instances with the adapter's items, so editing one in place changes both.
     */
    val times = mutableListOf<Calendar>()

    /**
     * Only used when `times` is empty and the date is later than today.
     */
    var selectedDate: LocalDate? = null

    /**
     * Used as the quantity for the row label's plural string.
     */
    var postDay = 1

    /**
     * For an edit this is the listed instance itself, so picker changes appear in the row without
     * copying. For an add it is a fresh Calendar.
     */
    var editedTime: Calendar? = null

    /**
     * A value of -1 means the picker result is a new entry to insert rather than an edit.
     */
    var editPosition = -1

    /** The edited entry's time when its picker opened, restored when the picked time is refused. */
    private var editedTimeMillis = 0L

    override fun notifyLayoutDone() = Unit

    override fun getLayoutResId(viewType: Int): Int = R.layout.item_scheduled_time

    override val layoutRes = R.layout.fragment_scheduled_times

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    /**
     * Entries whose time has passed are hidden but stay in `times`, so they are still saved and
     * counted by the neighbour checks.
     */
    override fun getItemsOrNull(): List<Calendar> {
        val now = Calendar.getInstance()
        return times.filterTo(mutableListOf()) { it.after(now) }
    }

    override fun add(position: Int, item: Calendar) {
        super.add(position, item)

        // The list can change while no view exists, so the button and layout are only touched when
        // one does.
        if (hasActiveView()) {
            updateAddButtonVisibility()

            recyclerView.requestLayout()
        }
    }

    override fun remove(position: Int): Calendar? {
        val result = super.remove(position)

        if (result != null && hasActiveView()) {
            updateAddButtonVisibility()

            recyclerView.requestLayout()
        }

        return result
    }

    override fun setItems(items: Collection<Calendar>?) {
        super.setItems(items)

        lifecycleScope.launchCoroutine {
            updateAddButtonVisibility()
        }
    }

    private val addButtonLazy = FragmentLazyView<View>(this, R.id.bAdd, true)
    private val addButton by addButtonLazy

    private fun onAddClick(v: View) {
        val c = Calendar.getInstance()

        editedTime = c

        // The default for a new entry is two hours after the last entry, with no rounding: a last
        // entry at 14:00 gives 16:00. With no entries, it is the selected future date at the
        // current clock time, or else now plus 20 minutes, and either way rounded up.
        times.lastOrNull()?.let {
            c.timeInMillis = it.timeInMillis
            c.add(Calendar.HOUR_OF_DAY, 2)
        } ?: run {
            selectedDate?.takeIf { it.isAfter(LocalDate.now()) }?.let {
                c.set(Calendar.YEAR, it.year)
                c.set(Calendar.DAY_OF_YEAR, it.dayOfYear)
            } ?: run {
                c.add(Calendar.MINUTE, MIN_GAP_MINUTES)
            }

            ScheduledPost.roundUp(c)
        }

        editPosition = -1
        toolbarActivity?.let { activity ->
            val fragment = DialogScreen.DATE_TIME_PICKER.create()
            // The picker is limited to the range from now to two calendar months ahead.
            fragment.withArguments(
                "argDateTime".to(c.timeInMillis),
                "argMinDateTime".to(System.currentTimeMillis()),
                "argMaxDateTime".to(Calendar.getInstance().apply { add(Calendar.MONTH, 2) }.timeInMillis)
            )
            activity.addFragment(fragment)
        }
    }

    override fun onItemClick(v: View, position: Int) {
        items[position].let { c ->
            editedTime = c

            // Past entries do not open the picker. For a future entry, the original millis are
            // kept so that `onTimeSet` can undo a refused change.
            if (c.after(Calendar.getInstance())) {
                editPosition = position
                editedTimeMillis = c.timeInMillis
            } else
                return

            toolbarActivity?.let { activity ->
                val fragment = DialogScreen.DATE_TIME_PICKER.create()
                fragment.withArguments(
                        "argDateTime".to(c.timeInMillis),
                        "argMinDateTime".to(System.currentTimeMillis()),
                        "argMaxDateTime".to(Calendar.getInstance().apply { add(Calendar.MONTH, 2) }.timeInMillis)
                )
                activity.addFragment(fragment)
            }
        }
    }

    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        private val labelView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvLabel) }
        private val timeView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTime) }
        private val deleteButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bDelete) }

        init {
            scheduler.cell.delete.set(deleteButton)

            // The removed Calendar is found in `times` by identity, because two entries with equal
            // values would match under `equals`. The index found there is the one sent with the
            // event.
            onItemClick(deleteButton) { i ->
                remove(i.toInt())?.let { item ->
                    val j = times.indexOfFirst { it === item }
                    times.removeAt(j)
                    BusEvent("cmdScheduledTimeRemoved", index = j, obj = item).postDelayed()
                }
            }
        }

        override fun bind(position: Int, item: Calendar) {
            labelView.text = getQuantityStringWithArgs(R.plurals.p_your_posts_will_be_sent_on, postDay)

            timeView.text = ScheduledPost.formatDisplayRange(item.time, withDate = true)

            // This covers a row whose time has passed since the list was built. INVISIBLE keeps
            // the row's layout unchanged.
            deleteButton.visibility = if (item.after(Calendar.getInstance())) View.VISIBLE else View.INVISIBLE
        }
    }

    fun updateAddButtonVisibility() {
        // No more entries can be added once 20 are shown.
        addButton?.visibility = if (items.size < 20) View.VISIBLE else View.GONE
    }

    /**
     * Rounds `c` down first, then checks it against a window. The lower end is two hours after the
     * nearest earlier entry, or now plus the lead time rounded up. The upper end is two hours
     * before the nearest later entry, or two months ahead. If `c` falls outside, it ends at its
     * rounded-down value and the result is false. For example, with an entry at 10:00 a time of
     * 11:30 fails against 12:00.
     */
    fun validateTime(c: Calendar, showError: Boolean = false): Boolean {
        var isInvalidTime = false

        ScheduledPost.roundDown(c)
        val t = c.timeInMillis

        val minTime = Calendar.getInstance()
        val maxTime = Calendar.getInstance()

        // Since `times` is ordered, this finds the nearest earlier entry. When editing, `c` itself
        // is in `times` but is never before itself, so it is skipped.
        val hasMinTime = times.lastOrNull { it.before(c) }?.let {
            minTime.timeInMillis = it.timeInMillis
            minTime.add(Calendar.HOUR_OF_DAY, MIN_GAP_HOURS)

            ScheduledPost.roundDown(minTime)
            true
        } ?: run {
            if (!isTimeGapDisabled)
                minTime.add(Calendar.MINUTE, MIN_GAP_MINUTES)

            ScheduledPost.roundUp(minTime)
            false
        }

        val hasMaxTime = times.firstOrNull { it.after(c) }?.let {
            maxTime.timeInMillis = it.timeInMillis
            maxTime.add(Calendar.HOUR_OF_DAY, -MIN_GAP_HOURS)

            ScheduledPost.roundUp(maxTime)
            true
        } ?: run {
            maxTime.add(Calendar.MONTH, 2)

            ScheduledPost.roundDown(maxTime)
            false
        }

        // The lower bound is inclusive and the upper bound below is exclusive, so a time exactly
        // equal to `maxTime` fails.
        if (c.before(minTime)) {
            isInvalidTime = true

            c.set(Calendar.HOUR_OF_DAY, minTime[Calendar.HOUR_OF_DAY])
            c.set(Calendar.MINUTE, minTime[Calendar.MINUTE])

            ScheduledPost.roundUp(c)

            if (showError)
                showToastFromFragment(getQuantityStringWithArgs(R.plurals.p_please_select_a_time_at_least_d_minutes_from_now, if (hasMinTime) TimeUnit.HOURS.toMinutes(MIN_GAP_HOURS.toLong()).toInt() else MIN_GAP_MINUTES))
        }

        if (!c.before(maxTime)) {
            isInvalidTime = true

            c.set(Calendar.HOUR_OF_DAY, maxTime[Calendar.HOUR_OF_DAY])
            c.set(Calendar.MINUTE, maxTime[Calendar.MINUTE])

            if (showError) {
                if (hasMaxTime)
                    showToastFromFragment(getQuantityStringWithArgs(R.plurals.p_please_select_a_time_at_least_d_minutes_from_now, TimeUnit.HOURS.toMinutes(MIN_GAP_HOURS.toLong()).toInt()))
                else
                    showToastFromFragment(getStringWithArgs(R.string.cannot_schedule_more_than_d_months_in_the_future, 2))
            }
        }

        return if (isInvalidTime) {
            // Undoes the hour and minute adjustments above and leaves only the initial round-down.
            c.timeInMillis = t
            false
        } else {
            true
        }
    }

    // Lifecycle events ----------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        postDay = indexExtra()

        selectedDate = arguments?.getSerializable("DATE") as? LocalDate

        (savedInstanceState ?: arguments)?.getStringArray("TIMES")?.forEach {
            times += Calendar.getInstance().apply {
                time = DateSerialization.dateFormat.parse(it)!!
            }
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        scheduler.timeList.set(recyclerView)
        scheduler.button.addDayAndHour.set(addButton)

        addButton?.setOnClickListener(::onAddClick)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Uses the same format that `onCreate` parses.
        outState.putStringArray("TIMES", times.map {
            DateSerialization.dateFormat.format(it.time)
        }.toTypedArray())
    }

    /**
     * Only a passing check commits a change: an edit redraws its row and reports its index in
     * `times`, and an add is inserted into both lists. A failed edit gets its saved millis back,
     * and a failed add is simply dropped.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        val c = editedTime ?: return

        c.set(Calendar.HOUR_OF_DAY, hourOfDay)
        c.set(Calendar.MINUTE, minute)

        if (validateTime(c, showError = true)) {
            if (editPosition > -1) {
                notifyItemChanged(editPosition)
                BusEvent("cmdScheduledTimeEdited", index = times.indexOf(c), obj = c).postDelayed()
            } else {
                // In sorted order
                val i = items.indexOfFirst {
                    // For example, with items at 09:00 and 13:00, a new time of 11:00 gives index
                    // 1. With no later item, it is appended.
                    it.after(c)
                }.takeIf { it > -1 } ?: items.size
                add(i, c)
                val j = times.indexOfFirst { it.after(c) }.takeIf { it > -1 } ?: times.size
                times.add(j, c)
                BusEvent("cmdScheduledTimeAdded", index = j, obj = c).postDelayed()
            }
        } else if (editPosition > -1) {
            c.timeInMillis = editedTimeMillis
            notifyItemChanged(editPosition)
        }
    }

    /**
     * Replaces only the date and keeps the time of day. The check shows no toasts, and its result
     * only decides whether an edited row is redrawn.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val c = editedTime ?: return

        c.set(year, month, dayOfMonth)

        if (validateTime(c) && editPosition > -1)
            notifyItemChanged(editPosition)
    }
}
