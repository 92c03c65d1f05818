package com.dorderio.app.utilities

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Cache
import com.dorderio.businesscards.R
import com.dorderio.core.util.selector
import com.dorderio.core.util.showDialog
import kotlinx.coroutines.launch

/**
 * Lets the user pick which of their workspaces (companies) to work in. After a switch [onSwitched]
 * runs and tells whether it has already refreshed the screen; otherwise the screen is recreated so
 * it shows the new workspace.
 */
fun <A> A.switchCompany(onSwitched: (() -> Boolean)? = null) where A : Activity, A : LifecycleOwner {
    val companies = Cache.companies?.filter { !it.deleted }.orEmpty()
    if (companies.isEmpty()) return

    selector(getString(R.string.log_in_as_user_of), companies.map { it.name }) { which ->
        val company = companies[which]
        if (company.id != currentCompanyId()) {
            lifecycleScope.launch {
                changeCompanyAndRefresh(this@switchCompany, company.id, company)
                if (onSwitched?.invoke() != true)
                    recreate()
            }
        }
    }.showDialog()
}
