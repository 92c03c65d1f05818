/*
 * Builds a two-line brand kit error message and shows it in an error-colored snackbar.
 */
package com.dorderio.app.fragments.template

import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.resolveColorOfFragment
import com.dorderio.core.util.isNetworkAvailable

internal suspend fun GeneratedTemplates.showNetworkError() {
    val message = getStringRes(R.string.could_not_access_your_brand_kit).let {
        val networkAvailable = activity.isNetworkAvailable()

        // The second line asks the user to try again soon when a network is available, and to
        // check the connection otherwise.
        it + "\n" + when (networkAvailable) {
            true -> getStringRes(R.string.please_try_again_soon)
            else -> getStringRes(R.string.please_check_your_connection)
        }
    }

    showSnackbar(message, backgroundColor = resolveColorOfFragment(R.color.error))
}
