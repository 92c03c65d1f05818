package com.dorderio.app.utilities

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.model.Company
import com.dorderio.core.base.initCount
import com.dorderio.core.util.clearTask
import com.dorderio.core.util.createIntent
import kotlinx.coroutines.launch

/**
 * Opens the workspace [companyId] from its start, with [extras] for the screen it opens. A [company] the app does
 * not know yet (such as one just created) is switched to here; otherwise the reopen screen switches to it.
 */
fun Activity.openCompany(companyId: Long, vararg extras: Pair<String, Any?>, company: Company? = null) {
    // The screens open now close with the task, so the reopen screen opens the workspace's start
    val open = { startActivity(createIntent(this, AppReopenActivity::class.java, "argCompanyId" to companyId,
        AppReopenActivity.ACTIVITIES_ABOUT_TO_CLOSE_EXTRA to initCount, *extras).clearTask()) }
    if (company != null && companyId != currentCompanyId() && this is LifecycleOwner) {
        lifecycleScope.launch {
            changeCompanyAndRefresh(this@openCompany, companyId, company)
            open()
        }
    } else open()
}
