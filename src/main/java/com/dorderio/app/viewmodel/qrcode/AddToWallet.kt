package com.dorderio.app.viewmodel.qrcode

import android.app.Activity
import com.dorderio.app.utilities.showUnavailableDialog

/**
 * Saves the card as a Google Wallet pass, added from [source]. The wallet API is not connected in this build (see
 * the Pay stand-in), so the user is told that adding to the wallet is unavailable.
 */
@Suppress("UNUSED_PARAMETER")
fun QrViewModel.addToWallet(activity: Activity, source: String?) =
    activity.showUnavailableDialog("Add to Google Wallet", false, false)

/**
 * The other way of saving the card when Google Wallet turns the pass down, added from [source]; without the wallet
 * API in this build it is unavailable too.
 */
@Suppress("UNUSED_PARAMETER")
fun QrViewModel.addToWalletFallback(activity: Activity, source: String?) =
    activity.showUnavailableDialog("Add to Google Wallet", false, false)
