package com.dorderio.app.utilities

import android.widget.ImageView
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Company
import com.dorderio.businesscards.R
import com.dorderio.core.base.cacheDir
import com.dorderio.core.base.dimenToPixels
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getLong
import com.dorderio.core.base.prefs
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.findLifecycleScope
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.uiThread
import com.pixplicity.sharp.Sharp
import com.pixplicity.sharp.SharpDrawable
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@JvmField
var lastThrowable: Throwable? = null

// SVG logos are drawn from a cached file, any other logo is loaded from its URL
fun ImageView.showCompanyLogo(
        andAppShortcut: Boolean,
        overrideViewHeight: Int?,
        defaultLogoResId: Int,
        overrideCompany: Company?
) {
    val company = overrideCompany ?: activeCompanyOrNull

    if (company != null) {
        val shortcutSize = dpToPixelsInt(48)

        // At most 1.5× the branding height, capped at 48dp; e.g. 20px branding and 96px shortcut
        // size gives 30px.
        val viewHeight = overrideViewHeight ?: min(
            dimenToPixels(R.dimen.branding_height) * 3 / 2,
            shortcutSize
        )

        company.logoUrl?.let { logoUrl ->
            if (logoUrl.endsWith(".svg", true)) {
                setImageDrawable(null)

                if (overrideCompany == null) {
                    // Restores the last width stored for this logo URL; before any is stored the
                    // view is square at viewHeight.
                    layoutParams.width = prefs().getInt("prefsKeyLastSvgWidthFor_${company.logoUrl}", viewHeight)
                    layoutParams.height = viewHeight
                    maxHeight = Integer.MAX_VALUE
                }

                scaleType = ImageView.ScaleType.FIT_CENTER
                SharpDrawable.prepareView(this)

                // The lock and the flag are shared by every refreshLogo call below for this view.
                val lock = Mutex()
                val cache = File(cacheDir, logoUrl.cacheFileName())
                val reloaded = Ref.BooleanRef()
                val scope = findLifecycleScope()

                doAsync(scope = scope, context = backgroundDispatcher) {
                    // With no cached file there is nothing to show yet, so the logo is loaded
                    // directly.
                    if (!cache.exists()) {
                        refreshLogo(this@showCompanyLogo, scope, company, shortcutSize, overrideCompany, lock, cache, reloaded, andAppShortcut, defaultLogoResId, viewHeight)
                        return@doAsync
                    }

                    try {
                        val drawable = Sharp.loadFile(cache).pictureOrNull()?.drawable

                        // Shows the cached drawable only while reloaded is still false, so a stale
                        // cached logo never replaces one that was already reloaded.
                        if (!lock.withLock { reloaded.element }) {
                            uiThread {
                                it.setImageDrawable(drawable)
                            }
                        }

                        // Refresh the logo once the last shortcut update for this company is old enough
                        if (System.currentTimeMillis() - prefs().getLong("prefsKeyLastShortcutUpdateFor_${company.companyId}") > AppConfig.oneDayMillis) {
                            uiThread {
                                refreshLogo(it, scope, company, shortcutSize, overrideCompany, lock, cache, reloaded, andAppShortcut, defaultLogoResId, viewHeight)
                            }
                        }
                    } catch (ex: Throwable) {
                        // Cancellation is rethrown so the coroutine stops instead of logging it
                        // and starting a refresh.
                        if (ex is CancellationException)
                            throw ex
                        else
                            logThrowable(6, ex)

                        // An unreadable or corrupt cache file falls back to a fresh load.
                        uiThread {
                            refreshLogo(it, scope, company, shortcutSize, overrideCompany, lock, cache, reloaded, andAppShortcut, defaultLogoResId, viewHeight)
                        }
                    }
                }
            } else {
                loadCompanyLogoFromUrl(this, andAppShortcut, defaultLogoResId, company, viewHeight)
            }
        }
    }
}

val activeCompanyIdString: String
    get() = (if (hasCustomBrand && !useRealCompanyId) 1L else activeCompanyId).toString()

val hasBackgroundRemover: Boolean
    get() {
        val company = activeCompany
        // A company whose id equals the account id is always treated as the "pro" plan.
        val plan = if (company.companyId == accountId) "pro" else company.plan
        return company.hasBackgroundRemover == true && plan != null &&
                (Dorderio.pushData?.optJSONObject("background_remover")?.optBoolean(plan) == true)
    }

val hasPremiumAccess: Boolean
    get() = isGridsSection || hasCustomBrand
