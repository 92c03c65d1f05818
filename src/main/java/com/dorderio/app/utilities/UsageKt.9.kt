package com.dorderio.app.utilities

import android.widget.ImageView
import androidx.lifecycle.LifecycleCoroutineScope
import com.dorderio.app.model.Company
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.prefs
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.postOnGlide
import kotlinx.coroutines.sync.Mutex
import java.io.File
import kotlin.jvm.internal.Ref

/** Requests the company logo again and redraws it once a non-empty result arrives. */
fun ImageView.reloadCompanyLogo(
    scope: LifecycleCoroutineScope?,
    company: Company,
    shortcutSize: Int,
    overrideCompany: Company?,
    lock: Mutex,
    cache: File,
    reloaded: Ref.BooleanRef,
    andAppShortcut: Boolean,
    defaultLogoResId: Int,
    viewHeight: Int
) {
    val logoUrl = company.logoUrl
    // A null result, such as a failed or ignored 403 response, leaves the current image as it is.
    val onResult: suspend (ApiResult<String>) -> Unit = { imageResult: ApiResult<String> ->
        if (imageResult.result != null)
            postOnGlide(scope = scope, dispatcher = ioDispatcher) {
                showCompanyLogo(
                    company,
                    imageResult.result,
                    shortcutSize,
                    overrideCompany,
                    lock,
                    cache,
                    reloaded,
                    andAppShortcut,
                    defaultLogoResId,
                    viewHeight
                )
            }
    }

    // Without a scope no request is made, so the logo is never reloaded.
    if (scope != null)
        FirestarterK(
            scope,
            endpoint = logoUrl,
            doNotAppendCredentials = true,
            ignore403 = true,
            completion = onResult
        )
}

/**
 * company2 wins whenever it is non-null.
 */
fun getActiveCompany() = company2 ?: company

/**
 * Holding any one of these three roles is enough.
 */
fun hasBusinessRole() = prefs().getStringSet("prefsKeyRoles").let {
    it.contains("ROLE_BUSINESS") || it.contains("ROLE_ENTERPRISE") || it.contains("ROLE_ULTIMATE")
}

/**
 * A null or empty section list counts as not grids.
 */
fun isGridsSection() = OnboardingActivity.sections?.firstOrNull() == "grids"

fun isPdfFlavor() = "exampleApp".startsWith("pdf")
