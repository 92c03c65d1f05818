package com.dorderio.app.utilities

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Company
import com.dorderio.businesscards.R
import com.dorderio.core.util.alertCompat
import kotlinx.coroutines.launch

/**
 * Switches straight to the workspace [company] (id [companyId]), without the picker of
 * [switchCompany]. [onSwitched] gets whether the user now works in it: a deleted workspace, or one
 * the user is not in any more, is not switched to. [screensToClose] are the screens that close once
 * the switch is made; none are closed when it is empty.
 */
fun <A> A.switchCompany(
    companyId: Long,
    screensToClose: Array<Activity>,
    company: Company,
    onSwitched: (isToTeamAccess: Boolean) -> Unit
) where A : Activity, A : LifecycleOwner {
    if (company.deleted || company.id != companyId) {
        onSwitched(false)
        return
    }

    lifecycleScope.launch {
        changeCompanyAndRefresh(this@switchCompany, companyId, company)
        screensToClose.forEach { it.finish() }
        onSwitched(true)
    }
}

/** Tells the user they are not a member of the workspace [companyName]; [onDismissed] runs once the dialog is gone. */
fun Activity.showNotPartOfCompanyDialog(companyName: String, onDismissed: () -> Unit) {
    alertCompat(getString(R.string.you_are_not_part_of_s, companyName)) {
        positiveButton(android.R.string.ok) { it.dismiss() }
        onDismissed { onDismissed() }
    }.show()
}
