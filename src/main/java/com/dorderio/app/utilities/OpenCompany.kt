package com.dorderio.app.utilities

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.model.Company
import com.dorderio.core.util.createIntent
import kotlinx.coroutines.launch

/**
 * Opens the workspace [companyId] from its start, with [extras] for the screen it opens. A [company] the app does
 * not know yet (such as one just created) is switched to here; otherwise the reopen screen switches to it.
 */
fun Activity.openCompany(companyId: Long, vararg extras: Pair<String, Any?>, company: Company? = null) {
    val open = { startActivity(createIntent(this, AppReopenActivity::class.java, "argCompanyId" to companyId, *extras)) }
    if (company != null && companyId != currentCompanyId() && this is LifecycleOwner) {
        lifecycleScope.launch {
            changeCompanyAndRefresh(this@openCompany, companyId, company)
            open()
        }
    } else open()
}
