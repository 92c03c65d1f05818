/*
 * Routes a deep link into RedirectActivity as intent data, or shows the config error.
 */
package com.dorderio.app

import android.net.Uri
import com.dorderio.app.utilities.showConfigError
import com.dorderio.core.util.intentFor

// region Check deep links
internal suspend fun LandingActivity.openDeepLink(deepLink: Uri) {
    // Any result other than true takes the error branch.
    if (Dorderio.configRepository().withConfig() == true) {
        startActivity(intentFor<RedirectActivity>().setData(deepLink))
    } else showConfigError()
}
// endregion
