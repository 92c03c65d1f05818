/*
 * Licenses the deferred placeholders concurrently and logs each non-null error. It then saves the
 * cache and hands the full error list to the error block, with both of those steps on the
 * dispatcher() context.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.core.util.awaitAll
import com.dorderio.core.util.dispatcher
import com.dorderio.core.util.info
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun TemplateAutomationActivity.obtainLicenses(
    placeholdersWithDeferredLicensing: Set<TemplatePlaceholder>,
    joParams: JSONObject
) {
    // Licenses every placeholder and collects the errors of those that failed
    val errors = awaitAll(*placeholdersWithDeferredLicensing.map { placeholder ->
        suspend { ObtainLicensesPlaceholderBlock(placeholder, this).execute() }
    }.toTypedArray())
    errors.filterNotNull().forEach { info(it) }

    // Saving comes before error handling, so the cache is written whether or not any placeholder
    // failed.
    withContext(dispatcher()) { saveCache() }

    withContext(dispatcher()) {
        ObtainLicensesErrorBlock(errors, this@obtainLicenses, joParams, placeholdersWithDeferredLicensing).execute()
    }
}
