/*
 * Fetches the Google Fonts list, then opens the language dialog or shows a failure toast.
 */
package com.dorderio.app.utilities

import android.widget.EditText
import com.dorderio.app.Dorderio
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.showToastOnUiThread
import java.lang.ref.WeakReference

suspend fun showLanguagePickerAsync(
    recyclerRef: WeakReference<Recycler<*>>,
    forGoogleFonts: Boolean,
    recycler: Recycler<Pair<String, Int>>,
    subset: String,
    etSearch: WeakReference<EditText>,
    scrollToFirstIndexOf: (String) -> Unit,
) {
    // Suspends until the fetch finishes, so the recycler may be gone afterwards.
    val googleFontsAvailable = Dorderio.repository.fetchGoogleFonts()
    // Nothing runs if the weakly held recycler has been collected meanwhile.
    recyclerRef.get()?.run {
        if (googleFontsAvailable) {
            refreshAdapter()
            Fonts.showLanguageDialogStatic(this, forGoogleFonts, recycler, subset, etSearch, scrollToFirstIndexOf)
        } else
            hostActivity.showToastOnUiThread(getStringRes(R.string.could_not_access_google_fonts) + "\n" + getStringRes(if (hostActivity.isNetworkAvailable()) R.string.please_try_again_soon else R.string.please_check_your_connection))

        // Runs in both branches, so the refresh indicator always stops.
        finishRefresh()
    }
}
