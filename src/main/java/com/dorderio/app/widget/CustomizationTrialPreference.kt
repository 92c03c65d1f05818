/*
 * Shows a preference row with a trial countdown, using the company, calendar, format and view
 * fields that CustomizationTrialTimer requires. Each bind picks a default company if none is set
 * and follows the row's timer view. It then either hides that view when no company is linked or
 * starts startTimer in the view's lifecycle scope.
 */
package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.core.view.isGone
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceViewHolder
import com.dorderio.app.model.Company
import com.dorderio.app.utilities.getDefaultCompany
import com.dorderio.app.utilities.isCompanyLinked
import com.dorderio.businesscards.R
import com.dorderio.core.preference.Preference
import com.dorderio.core.util.uiContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CustomizationTrialPreference : Preference, CustomizationTrialTimer {
    override var company: Company? = null
    override var timeCalendar = createUtcCalendar()
    override var timeFormat = createUtcTimeFormat()
    override var timerView: TextView? = null
    /**
     * The running countdown is kept so that a rebind can decide whether to cancel it or leave it
     * running.
     */
    private var timerJob: Job? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val itemLayout = holder.itemView
        if (company == null)
            company = getDefaultCompany()

        // Only restart the timer when the bound row carries a different timer view
        val sameTimerView = itemLayout.findViewById<TextView>(R.id.tvTimer) == timerView

        // A recycled row can hand this preference a different view, so the job tied to the old
        // view is cancelled before the view is swapped.
        if (!sameTimerView) {
            timerJob?.cancel()
            timerView = itemLayout.findViewById(R.id.tvTimer)
        }

        if (!isCompanyLinked) {
            timerJob?.cancel()
            timerView?.isGone = true
            timerView = null
        } else if (timerJob?.isActive != true) {
            timerJob = timerView?.let { view ->
                view.findViewTreeLifecycleOwner()?.lifecycleScope?.launch(uiContext) {
                    // The owner is looked up again inside the coroutine, and the launch ends
                    // quietly if the view no longer has one.
                    val owner = view.findViewTreeLifecycleOwner() ?: return@launch
                    startTimer(this, owner)
                }
            }
        }
    }
}
