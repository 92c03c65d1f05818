package com.dorderio.app.utilities

import android.widget.ImageView
import androidx.lifecycle.LifecycleCoroutineScope
import com.dorderio.app.model.Company
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex

internal class CompanyLogoLoadAction(
    val scope: LifecycleCoroutineScope,
    val company: Company?,
    val shortcutSize: Int,
    val overrideCompany: Company?,
    val lock: Mutex,
    val cache: File?,
    val reloaded: Ref.BooleanRef,
    val andAppShortcut: Boolean,
    val defaultLogoResId: Int,
    val viewHeight: Int
) {

    /**
     * All stored arguments are forwarded to reloadCompanyLogo; reloaded is a shared mutable flag, so other
     * holders of the same reference see its updates.
     */
    suspend operator fun invoke(view: ImageView) {
        // Nothing is loaded without a company or a cache file to keep its logo in.
        view.reloadCompanyLogo(scope, company ?: return, shortcutSize,
            overrideCompany, lock, cache ?: return, reloaded, andAppShortcut, defaultLogoResId, viewHeight)
    }
}
