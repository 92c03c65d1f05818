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
     * All stored arguments are forwarded unchanged; reloaded is a shared mutable flag, so other
     * holders of the same reference see its updates.
     */
    suspend operator fun invoke(view: ImageView) {
        view.loadCompanyLogo(scope, company, shortcutSize,
            overrideCompany, lock, cache, reloaded, andAppShortcut, defaultLogoResId, viewHeight)
    }
}
