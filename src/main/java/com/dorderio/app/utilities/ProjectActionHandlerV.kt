package com.dorderio.app.utilities

import android.net.Uri
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio

/**
 * Account facts the project actions rely on: who is signed in, the video containers, the stock
 * image allowances and the site the account lives on.
 */
object ProjectActionHandlerV {

    val instance: ProjectActionHandlerV get() = this

    /**
     * The id of the signed-in user, or null when no one is signed in.
     */
    fun currentUser(): String? = loggedInUserId.takeIf { it.isNotEmpty() }

    val videoExtensions: Map<String, String> get() = SupportContact.outputExtensions

    /**
     * Stock images a personal plan may license each period ("shutterstock" → "personal_quota").
     */
    fun personalQuota(): Int = Dorderio.pushData?.optJSONObject("shutterstock")?.optInt("personal_quota", 0) ?: 0

    /**
     * Stock images the company's plan adds ("shutterstock" → "company_quota").
     */
    fun companyQuota(): Int = Dorderio.pushData?.optJSONObject("shutterstock")?.optInt("company_quota", 0) ?: 0

    /**
     * The site's domain, as named in messages about existing accounts.
     */
    val supportDomain: String get() = Uri.parse(AppConfig.webUrl).host.orEmpty()
}
