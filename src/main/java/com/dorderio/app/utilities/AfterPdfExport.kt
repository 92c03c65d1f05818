/*
 * Makes the given activity show an interstitial ad; nothing else happens here.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

fun afterPdfExport(activity: ToolbarActivity) {
    activity.showInterstitialAd()
}
